/*
 * Holds a mutable line buffer and a version-string list that callers fill through the returned
 * references.
 */
package ralsaRo.beans;

import java.util.ArrayList;
import java.util.List;

public class IpaVersionBean {

	private StringBuilder line = new StringBuilder();

	private List<String> versionStr = new ArrayList<String>();

	public StringBuilder getLine() {
		return line;
	}

	public List<String> getVersionStr() {
		return versionStr;
	}
}
