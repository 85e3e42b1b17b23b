/*
 * Shape of the iOS keyword configuration. UpdateHelper.getiOSVersion fills it from JSON with Gson
 * and reads configVer, which stays 0 when the JSON lacks that field.
 */
package ralsaRo.beans;

import java.util.List;

public class RalsaRoBean {

	List<RalsaRoKeywordBean> list;
	
	
	public int configVer;


	public int getConfigVer() {
		return configVer;
	}


	public void setConfigVer(int configVer) {
		this.configVer = configVer;
	}


	public List<RalsaRoKeywordBean> getList() {
		return list;
	}

	public void setList(List<RalsaRoKeywordBean> list) {
		this.list = list;
	}
	
}
