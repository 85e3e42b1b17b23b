/*
 * Swing tests of the main window, each on a fresh work dir from TestSupport: starting the program,
 * clean-on-open of old build and temp entries, the age cutoff of deleteOlderThan, the settings
 * checkboxes, and checkUpdate against a local server process. Windows are located by title among
 * visible frames, and window work runs on the event dispatch thread through invokeAndWait.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.settings.SettingHelper;
import com.test.rebuilttool.settings.Settings;
import com.test.rebuilttool.utils.MTUtils;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Needs a display (xvfb-run).
 */
public class MainUITest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private File workDir;

    /**
     * newWorkDir also saves both clean flags as '0', so each test starts with cleaning off.
     */
    @Before
    public void setUp() throws IOException {
        workDir = TestSupport.newWorkDir();
    }

    /**
     * Returns the first visible frame with exactly this title; throwing AssertionError makes a
     * missing window fail the test instead of yielding null.
     */
    private static Frame frame(String title) {
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f.getTitle().equals(title)) {
                return f;
            }
        }
        throw new AssertionError("no window " + title);
    }

    @Test
    public void mainOpensWindowAndLogsOutputToFile() throws Exception {
        // main sends output to target/log.txt, as the marker check below shows; saving the streams
        // lets the finally restore the console for later tests.
        PrintStream out = System.out;
        PrintStream err = System.err;
        // nanoTime makes the marker unique, so text left in log.txt by an earlier run cannot
        // satisfy the check.
        String marker = "start " + System.nanoTime();
        try {
            MyClass.main(new String[0]);
            System.out.println(marker);
            // An empty invokeAndWait returns only after events already queued on the event
            // dispatch thread have run, before the frame lookup.
            SwingUtilities.invokeAndWait(() -> { });
            // The title is 'RebuiltTool ' plus the main jar version, so this expects version
            // 2.4.0.
            assertTrue(frame("RebuiltTool 2.4.0") instanceof MainUI);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String log = FileUtils.readFileToString(new File(TestSupport.TARGET, "log.txt"), StandardCharsets.UTF_8);
        assertTrue(log.contains(marker));
        assertTrue(new File(workDir, "debug.keystore").exists());
    }

    /**
     * Creates an empty file and backdates its modified time by age milliseconds, e.g. 2*DAY for a
     * two-day-old entry.
     */
    private File entry(String dir, String name, long age) throws IOException {
        File file = new File(dir, name);
        FileUtils.touch(file);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Cleaning happens in the MainUI constructor, so saving both flags and then building and
     * disposing a window is enough to trigger it.
     */
    private void cleanOnOpen(String value) throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("clean_apks", value);
        settings.put("clean_temps", value);
        SettingHelper.getInstance().writeSetting(settings);
        SwingUtilities.invokeAndWait(() -> new MainUI().dispose());
    }

    @Test
    public void openingDeletesOldBuildAndTempEntriesWhenChosen() throws Exception {
        File oldApk = entry(DirManager.getInstance().getBuildDir(), "old.apk", 2 * DAY);
        File newApk = entry(DirManager.getInstance().getBuildDir(), "new.apk", 0);
        File oldTemp = entry(DirManager.getInstance().getTempDir(), "old", 2 * DAY);
        // With the flags at '0' the two-day-old entries survive.
        cleanOnOpen("0");
        assertTrue(oldApk.exists() && oldTemp.exists());

        // With '1' entries older than a day go, while new.apk, at age zero, stays.
        cleanOnOpen("1");
        assertFalse(oldApk.exists());
        assertFalse(oldTemp.exists());
        assertTrue(newApk.exists());
    }

    @Test
    public void deleteOlderThanKeepsYoungerEntries() throws IOException {
        String dir = DirManager.getInstance().getTempDir();
        // 61 and 59 minutes straddle the one-hour limit, so only the older file is deleted.
        File older = entry(dir, "older", 61 * 60 * 1000L);
        File younger = entry(dir, "younger", 59 * 60 * 1000L);
        MTUtils.deleteOlderThan(dir, 60 * 60 * 1000L);
        assertFalse(older.exists());
        assertTrue(younger.exists());
    }

    @Test
    public void settingsBoxesSaveCleanOptions() throws Exception {
        final Settings settings = new Settings();
        // Clicking each checkbox on the shown window flips both clean options from the '0' saved
        // by newWorkDir to on, which the asserts read back.
        SwingUtilities.invokeAndWait(() -> {
            settings.show();
            for (Component c : ((JFrame) frame("高级设置")).getContentPane().getComponents()) {
                if (c instanceof JCheckBox) {
                    ((JCheckBox) c).doClick();
                }
            }
        });
        assertEquals("1", SettingHelper.getInstance().readSetting("clean_apks"));
        assertTrue(settings.readCleanTemps());
        // Disposing keeps this window out of later title lookups.
        frame("高级设置").dispose();
    }

    @Test
    public void checkUpdateReplacesOlderFiles() throws Exception {
        // Files here are served from keywords/master under the server root; the version file says
        // android 3, iOS 2, plist 5 and jar 2.4.0.
        File served = new File(workDir, "server/keywords/master");
        FileUtils.writeStringToFile(new File(served, "version-new2.json"),
                "{\"androidVersion\":3,\"iOSVersion\":2,\"skAdVersion\":5,\"mainJarVersion\":\"2.4.0\"}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(served, "default_android_keyword.json"), "{\"configVer\":3}", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(served, "default_ios_keywords"), "{\"configVer\":2}", StandardCharsets.UTF_8);
        String plist = "<plist version=\"1.0\"><dict><key>SKADNETWORKIDKEY</key><integer>%d</integer></dict></plist>";
        FileUtils.writeStringToFile(new File(served, "Info.plist"), String.format(plist, 5), StandardCharsets.UTF_8);
        String[] names = {"default_android_keyword.json", "default_ios_keywords", "Info.plist"};
        // Local copies at version 1 go in target/, the bin dir the checks below read, so types 1,
        // 2 and 4 are outdated while the jar version matches.
        String[] older = {"{\"configVer\":1}", "{\"configVer\":1}", String.format(plist, 1)};
        for (int i = 0; i < names.length; i++) {
            FileUtils.writeStringToFile(new File(TestSupport.TARGET, names[i]), older[i], StandardCharsets.UTF_8);
        }
        final MainUI[] ui = new MainUI[1];
        SwingUtilities.invokeAndWait(() -> ui[0] = new MainUI());
        Process server = TestSupport.startServer(new File(workDir, "server"));
        try {
            // The first check replaces all three files with the served bytes and leaves no '_new'
            // file behind.
            ui[0].checkUpdate();
            for (String name : names) {
                assertTrue(name, FileUtils.contentEquals(new File(served, name), new File(TestSupport.TARGET, name)));
                assertFalse(new File(TestSupport.TARGET, name + "_new").exists());
            }

            File android = new File(TestSupport.TARGET, names[0]);
            // A fixed old timestamp that stays unchanged shows that the second check, with equal
            // versions, does not rewrite the file.
            android.setLastModified(1000000000L);
            ui[0].checkUpdate();
            assertEquals(1000000000L, android.lastModified());

            // A served file without configVer makes updateOnlineConfig(1) fail and leaves the
            // local copy at version 3.
            FileUtils.writeStringToFile(new File(served, names[0]), "{\"list\":[]}", StandardCharsets.UTF_8);
            assertFalse(update.UpdateHelper.updateOnlineConfig(1));
            assertTrue(FileUtils.readFileToString(android, StandardCharsets.UTF_8).contains("\"configVer\":3"));
        } finally {
            // waitFor makes sure the server has exited before the next check, which must then
            // report the fetch failure.
            server.destroy();
            server.waitFor();
        }
        assertEquals("获取在线版本失败", ui[0].checkUpdate());
        // Clearing the property stops later tests from pointing at the stopped server.
        System.clearProperty("rebuilttool.server");
        ui[0].dispose();
    }
}
