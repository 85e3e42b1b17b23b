/*
 * Starts the desktop tool: System.out and System.err are routed into LoggerHelper before MainUI is
 * created on the Swing event thread, so anything printed during startup, stack traces included,
 * reaches the log instead of the console.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.execptions.LoggingExecption;
import com.test.rebuilttool.logger.LoggerHelper;
import com.test.rebuilttool.manager.DirManager;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import update.UpdateHelper;

/**
 * 程序入口
 */
public class MyClass {


    public static boolean debug = false;

    public static void main(String[] args) {
        redirectSystemStreams();
        showMainUI();
    }

    /**
     * True when beautyeye_lnf.jar already sits in the bin dir; otherwise the result comes from
     * UpdateHelper.loadSwingJar.
     */
    private static boolean loadBeautyEyeJar() {
        File beautyEyejar = new File(DirManager.getInstance().getCurrBinDir() + "beautyeye_lnf.jar");
        if (beautyEyejar.exists()) {
            return true;
        }
        return UpdateHelper.loadSwingJar();
    }

    static volatile boolean tag = true;

    private static void showMainUI() {

        // Swing components must be built on the event dispatch thread, hence invokeLater.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainUI();
            }
        });
    }


    private static void redirectSystemStreams() {
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes are logged as their decimal value, e.g. 'A' appears as 65.
                LoggerHelper.getInstance().log(String.valueOf(b));
            }

            @Override
            public void write(byte[] b, int off, int len) {
                LoggerHelper.getInstance().log(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) {
                write(b, 0, b.length);
            }
        };

        // Autoflush is on and both streams share one sink, so output and error text interleave in
        // the log.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(out, true));
    }

    private static void testLogger() {
        try {
            throw new LoggingExecption();
        } catch (LoggingExecption loggingExecption) {
            // This goes to System.err, so once streams are redirected the trace reaches the
            // logger.
            loggingExecption.printStackTrace();
        }
    }


}
