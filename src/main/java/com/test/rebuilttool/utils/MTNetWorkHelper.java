/*
 * Downloads a URL to a file over HttpURLConnection, optionally redirecting the fixed host prefix
 * to a server given as a system property.
 */
package com.test.rebuilttool.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class MTNetWorkHelper {
    /**
     * 设置后替换 url 中的 https://files.example，如 -Drebuilttool.server=http://127.0.0.1:8000
     */
    private static final String SERVER_PROPERTY = "rebuilttool.server";

    /**
     * @return 只有 HTTP 200 且内容已写入 fileName 时为 true
     */
    public static boolean httpDownload(String url, String fileName) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            // Only the literal host prefix is replaced and the path is kept, so URLs on other
            // hosts pass through unchanged.
            url = url.replace("https://files.example", server);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Any status other than 200, redirects included, counts as failure and nothing is
            // written; connection and read timeouts land in the IOException handler.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.out.println("download " + url + " response code:" + connection.getResponseCode());
                return false;
            }
            try (InputStream is = connection.getInputStream()) {
                // The target file is created or overwritten, with missing parent directories made
                // first.
                FileUtils.copyInputStreamToFile(is, new File(fileName));
            }
            return true;
        } catch (IOException e) {
            System.out.println("download " + url + " failed: " + e);
            return false;
        }
    }
}
