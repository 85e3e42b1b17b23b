/*
 * Bean exposing one config version number, configVer, through a getter.
 */
package com.test.rebuilttool.beans;

public class AndroidScanKewordList {
    public int configVer;

    public int getConfigVer() {
        return configVer;
    }
}
