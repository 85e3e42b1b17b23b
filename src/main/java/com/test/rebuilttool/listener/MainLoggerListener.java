/*
 * Callback through which LoggerHelper pushes each logged message to the UI.
 */
package com.test.rebuilttool.listener;

public interface MainLoggerListener {
    void updateLog(String msg);
}
