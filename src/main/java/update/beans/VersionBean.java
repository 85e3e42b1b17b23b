/*
 * Read-only holder of three integer config versions and the main jar version string, exposed only
 * through getters; nothing in the class sets them.
 */
package update.beans;

/**
 * version-new2.json
 */
public class VersionBean {
	private int androidVersion;
	private int iOSVersion;
	private int skAdVersion;
	private String mainJarVersion;

	public int getAndroidVesion() {
		return androidVersion;
	}

	public int getiOSVersion() {
		return iOSVersion;
	}

	public int getSkAdVersion() {
		return skAdVersion;
	}

	public String getMainJarVersion() {
		return mainJarVersion;
	}
}
