/*
 * Static helpers for running shell commands and for file and directory work; several of them print
 * exceptions and return a default instead of throwing. Commands go through cmd /c on Windows and
 * /bin/sh -c elsewhere, their merged output is echoed and returned, and the exit code is left in a
 * shared static field.
 */
package com.test.rebuilttool.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class MTUtils {
    /**
     * 最后一条命令的退出码
     */
    public static int execResult;

    public static boolean isWinOS() {
        // For example, "Windows 10" lowercases to "windows 10" and matches; every other OS, Linux
        // included, takes the sh path.
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }

    public static String execCmd(String cmd) {
        return isWinOS() ? execOnWindows(cmd) : execOnMac(cmd);
    }

    public static String execOnMac(String cmd) {
        return exec("/bin/sh", "-c", cmd);
    }

    public static String execOnWindows(String cmd) {
        return exec("cmd", "/c", cmd);
    }

    /**
     * 执行命令，stderr 合并到输出，每行同时打印出来
     */
    private static String exec(String... cmd) {
        StringBuilder result = new StringBuilder();
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Output is drained to the end before waitFor, so a chatty process cannot block on a
            // full pipe; each line gets a trailing newline in the result.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                result.append(line).append('\n');
            }
            execResult = process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            execResult = -1;
        }
        return result.toString();
    }

    public static void createDirIfNotExist(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 把 src 目录中的内容复制到 dest 目录
     */
    public static void copyFolder(File src, File dest) throws IOException {
        FileUtils.copyDirectory(src, dest);
    }

    /**
     * 删除文件或目录（递归）
     */
    public static boolean deleteDir(File file) {
        return FileUtils.deleteQuietly(file);
    }

    /**
     * 删除目录中最后修改时间早于 maxAgeMillis 之前的文件和目录
     */
    public static void deleteOlderThan(String dir, long maxAgeMillis) {
        File[] files = new File(dir).listFiles();
        // With maxAgeMillis set to 86400000, entries untouched for more than a day are deleted;
        // only top-level entries are checked, and a directory is removed as a whole.
        long limit = System.currentTimeMillis() - maxAgeMillis;
        // listFiles returns null for a missing or unreadable directory, which then deletes
        // nothing.
        for (File f : files == null ? new File[0] : files) {
            if (f.lastModified() < limit) {
                System.out.println("delete " + f + " " + deleteDir(f));
            }
        }
    }

    public static String readStrFromFile(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void writeHexFile(byte[] data, File file) {
        try {
            FileUtils.writeByteArrayToFile(file, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void overriteContentToFile(File file, String content) {
        try {
            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
