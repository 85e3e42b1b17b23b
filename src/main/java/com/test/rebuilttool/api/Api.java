/*
 * Downloads the keystore payload into a temporary file and returns it as UTF-8 text; an empty
 * string means temp-file creation, download or reading failed.
 */
package com.test.rebuilttool.api;

import com.test.rebuilttool.utils.MTNetWorkHelper;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;

public class Api {
    private static final String KEYSTORE_URL = "https://files.example/api/keystore";

    /**
     * @return 接口返回的内容，失败时为 ""
     */
    public String requestAvidlyKeystore() {
        try {
            File file = File.createTempFile("keystore", ".json");
            try {
                return MTNetWorkHelper.httpDownload(KEYSTORE_URL, file.getAbsolutePath()) ? MTUtils.readStrFromFile(file) : "";
            } finally {
                // Runs on success and failure alike, so the temporary file never outlives the
                // call.
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
