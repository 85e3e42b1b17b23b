/*
 * Singleton that appends each message to log.txt in the program directory and, when outLogInUI is
 * set and a listener is registered, also forwards the message to that listener.
 */
package com.test.rebuilttool.logger;

import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.manager.DirManager;

import java.io.FileWriter;
import java.io.IOException;

/**
 * System.out/err 都写到这里：追加到 bin 目录的 log.txt，outLogInUI 为 true 时同时显示在主界面
 */
public class LoggerHelper {
    private static final LoggerHelper ourInstance = new LoggerHelper();

    public boolean outLogInUI = false;
    private MainLoggerListener mainLoggerListener;

    public static LoggerHelper getInstance() {
        return ourInstance;
    }

    private LoggerHelper() {
    }

    public void setMainLoggerListener(MainLoggerListener mainLoggerListener) {
        this.mainLoggerListener = mainLoggerListener;
    }

    /**
     * Synchronized so concurrent file appends and listener calls don't interleave; the file is
     * reopened in append mode for each message, and write errors are dropped silently.
     */
    public synchronized void log(String msg) {
        try (FileWriter writer = new FileWriter(DirManager.getInstance().getCurrBinDir() + "log.txt", true)) {
            writer.write(msg);
        } catch (IOException e) {
            // 不能再打印到 System.out/err，它们又会回到这里
        }
        if (outLogInUI && mainLoggerListener != null) {
            mainLoggerListener.updateLog(msg);
        }
    }
}
