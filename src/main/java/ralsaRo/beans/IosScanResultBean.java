/*
 * Mutable holder for one iOS scan: keyword matches, parsed Info.plist fields, Firebase and
 * Facebook versions, and an upltv check result. It has only plain getters and setters, with no
 * copying or checks.
 */
package ralsaRo.beans;

import java.util.List;
import java.util.Map;

public class IosScanResultBean {
	
	List<RalsaRoKeywordBean> list;
	
	IpaInfoPlistResult ipaInfoPlistResult;
	
	private String firebaseVer;
	
	/**
	 * Keyed by Boolean, so the map holds at most two entries.
	 */
	Map<Boolean,String> upltvCheck;

	private String fbVer;

	public void setFbVer(String fbVer) {
		this.fbVer=fbVer;
		
	}
	
	public String getFbVer() {
		return fbVer;
	}

	public void setUpltvCheck(Map<Boolean, String> upltvCheck) {
		this.upltvCheck=upltvCheck;
	}
	
	public Map<Boolean, String> getUpltvCheck() {
		return upltvCheck;
	}

	public IpaInfoPlistResult getIpaInfoPlistResult() {
		return ipaInfoPlistResult;
	}

	public void setIpaInfoPlistResult(IpaInfoPlistResult ipaInfoPlistResult) {
		this.ipaInfoPlistResult = ipaInfoPlistResult;
	}

	public List<RalsaRoKeywordBean> getList() {
		return list;
	}

	public void setList(List<RalsaRoKeywordBean> list) {
		this.list = list;
	}

	public String getFirebaseVer() {
		return firebaseVer;
	}

	public void setFirebaseVer(String firebaseVer) {
		this.firebaseVer=firebaseVer;
		
	}
	
	

}
