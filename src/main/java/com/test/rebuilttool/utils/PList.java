package com.test.rebuilttool.utils;

import com.dd.plist.PropertyListParser;

import java.io.File;

public class PList {
    /**
     * @return plist 根对象转成的 Java 对象（dict 为 Map，integer 为 Integer），读取失败时为 null
     */
    public Object openPListFile(File file) {
        // Any exception is printed and turned into null, so callers must check for null.
        try {
            return PropertyListParser.parse(file).toJavaObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
