/*
 * Runs the device jobs through AdbUtils against an adb stub whose state lives in a folder the
 * tests wipe before each case. Each test installs the two generated test APKs as needed and checks
 * what AdbUtils reports: connection, install, uninstall, data clearing, the package in focus,
 * pulling its APK and the debuggable check. Because the stub keeps its state on disk, the order of
 * installs within a test decides what counts as installed and in focus.
 */
package com.test.rebuilttool.utils;

import com.test.rebuilttool.TestSupport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The device jobs as MainUI runs them, against stubs/adb (state in ADB_STUB_HOME, set by the pom).
 */
public class AdbUtilsTest {
    /**
     * Folder where the stub adb keeps its device state; a missing ADB_STUB_HOME makes this
     * constructor throw, so every test fails.
     */
    private final File state = new File(System.getenv("ADB_STUB_HOME"));
    private String first;
    private String second;

    @Before
    public void setUp() throws IOException {
        // Starting from no state gives each test an online device with nothing installed and
        // nothing in focus, as nothingInFocusOrNoApk relies on.
        FileUtils.deleteDirectory(state);
        TestSupport.newWorkDir();
        first = TestSupport.apk("com.example.testapp").getPath();
        second = TestSupport.apk("com.example.second").getPath();
    }

    @Test
    public void installNeedsConnectedDevice() throws IOException {
        assertTrue(AdbUtils.isAdbDeviceConneced());
        assertTrue(AdbUtils.installRe(first).contains("Success"));

        // The mere presence of an "offline" file in the state folder makes the stub report no
        // device.
        FileUtils.touch(new File(state, "offline"));
        assertFalse(AdbUtils.isAdbDeviceConneced());
    }

    @Test
    public void uninstallAndClearData() {
        AdbUtils.installRe(first);
        AdbUtils.installRe(second);
        String pkg = AdbUtils.getPkgFromApk(first);
        assertEquals("com.example.testapp", pkg);
        assertTrue(AdbUtils.isPkgInstalled(pkg));
        assertTrue(AdbUtils.clearCache(pkg).contains("Success"));

        assertTrue(AdbUtils.uninstall(pkg).contains("Success"));
        assertFalse(AdbUtils.isPkgInstalled(pkg));
        assertTrue(AdbUtils.isPkgInstalled("com.example.second"));
        // Uninstalling a package that is already gone reports Failure rather than throwing.
        assertTrue(AdbUtils.uninstall(pkg).contains("Failure"));
    }

    @Test
    public void getRunningApkPathPullsAppInFocus() throws IOException {
        AdbUtils.installRe(first);
        AdbUtils.installRe(second);
        // The package installed last is the one reported in focus.
        assertEquals("com.example.second", AdbUtils.showRunningpkg());

        String path = AdbUtils.getRunningApkPath();

        // The pulled APK lands under the work folder as "test work/build/base.apk", a path with a
        // space in it.
        assertEquals(new File(TestSupport.TARGET, "test work/build/base.apk").getPath(), path);
        assertTrue(FileUtils.contentEquals(new File(second), new File(path)));
    }

    @Test
    public void nothingInFocusOrNoApk() {
        assertEquals("", AdbUtils.showRunningpkg());
        assertEquals("", AdbUtils.getRunningApkPath());
        assertEquals("", AdbUtils.getPkgFromApk("nothere.apk"));
    }

    @Test
    public void isApkDebuggableDecidesTestFlag() {
        assertFalse(AdbUtils.isApkDebuggable(first));
        assertTrue(AdbUtils.isApkDebuggable(second));
        // A missing APK yields false instead of an exception.
        assertFalse(AdbUtils.isApkDebuggable("nothere.apk"));
    }
}
