/*
 * Public-field holder for values read from an app's Info.plist. Fields start null and callers
 * write them directly, since there are no accessors.
 */
package ralsaRo.beans;

import java.util.ArrayList;

public class IpaInfoPlistResult {

	public ArrayList<String> skAdNetworksIdList;
	public ArrayList<String> permissions;

	public String versionCode;
	public String versionName;
	public String minimumOSVersion;
	public String fabricAPIKey;
	public String gADApplicationIdentifier;


	public String bundleIdentifier;
	public String filePath;
	public String appLovinSdkKey;

	public String facebookAppID;

}
