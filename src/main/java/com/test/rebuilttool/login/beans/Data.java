/*
 * Plain holder of two public strings, code and data, without behaviour.
 */
package com.test.rebuilttool.login.beans;

public class Data {
    public String code;
    public String data;
}
