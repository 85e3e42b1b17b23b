/*
 * Stores key-value settings in settings.properties beside the program, reloading the file on every
 * read and write so that no state is cached in memory.
 */
package com.test.rebuilttool.settings;

import com.test.rebuilttool.manager.DirManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * 设置保存在 bin 目录的 settings.properties
 */
public class SettingHelper {
    private static final SettingHelper ourInstance = new SettingHelper();

    public static SettingHelper getInstance() {
        return ourInstance;
    }

    private SettingHelper() {
    }

    private File getSettingFile() {
        return new File(DirManager.getInstance().getCurrBinDir() + "settings.properties");
    }

    private Properties load() {
        Properties properties = new Properties();
        File file = getSettingFile();
        // A missing file, or one that fails to load, leaves the returned Properties empty or
        // partial, so reads then fall back to empty strings.
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return properties;
    }

    public synchronized void writeSetting(Map<String, String> settings) {
        // Merges the given entries over the current file contents, so keys not in the map are
        // kept, then rewrites the whole file; synchronization keeps this read-modify-write from
        // losing concurrent updates within the process.
        Properties properties = load();
        properties.putAll(settings);
        try (OutputStream os = new FileOutputStream(getSettingFile())) {
            properties.store(os, "RebuiltTool");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized String readSetting(String key) {
        return load().getProperty(key, "");
    }
}
