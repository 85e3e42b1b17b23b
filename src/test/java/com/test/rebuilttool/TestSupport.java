/*
 * Shared test helpers. newWorkDir resets the work dir and saved settings, and apk builds each test
 * APK once from a resource project and caches it. startServer runs stubs/StubServer.java as a
 * child process and points the program at it through the rebuilttool.server property, and
 * captureOut returns what a job prints.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.settings.SettingHelper;
import com.test.rebuilttool.utils.MTUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import static org.junit.Assert.assertEquals;

/**
 * Work dir, test APKs, the stand-in server and System.out capture shared by the tests.
 */
public class TestSupport {
    /**
     * Absolute target/ dir holding the work dir, built APKs, log.txt and the local config copies.
     */
    public static final File TARGET = new File("target").getAbsoluteFile();
    /**
     * APK cache keyed by package name; apk is synchronized so concurrent callers build each one
     * once.
     */
    private static final Map<String, File> apks = new HashMap<>();

    /** a fresh work dir under target/, saved as work_dir the way Settings saves it; clean-on-open off */
    public static File newWorkDir() throws IOException {
        File dir = new File(TARGET, "test work");
        // Deleting the directory first gives every test an empty work dir.
        FileUtils.deleteDirectory(dir);
        Map<String, String> settings = new HashMap<>();
        // The path returned by initChoosedWorkDir, not the raw one, is saved as work_dir.
        settings.put("work_dir", DirManager.getInstance().initChoosedWorkDir(dir.getPath()));
        settings.put("clean_apks", "0");
        settings.put("clean_temps", "0");
        SettingHelper.getInstance().writeSetting(settings);
        // Directories and resources are prepared right after saving, so callers can use DirManager
        // paths at once.
        DirManager.getInstance().checkWorkDir();
        DirManager.getInstance().checkRes();
        return dir;
    }

    /** src/test/resources/testapp built by apktool; another package name gives a debuggable copy */
    public static synchronized File apk(String pkg) throws IOException {
        File apk = apks.get(pkg);
        if (apk == null) {
            File src = new File(TARGET, "test-apks/" + pkg);
            FileUtils.deleteDirectory(src);
            FileUtils.copyDirectory(new File("src/test/resources/testapp"), src);
            File manifest = new File(src, "AndroidManifest.xml");
            String text = FileUtils.readFileToString(manifest, StandardCharsets.UTF_8);
            // Any other package renames the manifest package and marks the application debuggable,
            // e.g. apk("com.example.other") yields target/test-apks/com.example.other.apk.
            if (!pkg.equals("com.example.testapp")) {
                text = text.replace("package=\"com.example.testapp\"", "package=\"" + pkg + "\"")
                        .replace("<application ", "<application android:debuggable=\"true\" ");
            }
            FileUtils.writeStringToFile(manifest, text, StandardCharsets.UTF_8);
            apk = new File(TARGET, "test-apks/" + pkg + ".apk");
            MTUtils.execCmd("java -jar " + DirManager.getApktoolPath() + " b " + src + " -o " + apk);
            // A non-zero build exit fails the calling test before the path is cached.
            assertEquals(0, MTUtils.execResult);
            apks.put(pkg, apk);
        }
        return apk;
    }

    /** starts stubs/StubServer.java on a free port serving folder and points the program at it */
    public static Process startServer(File folder) throws IOException {
        int port;
        // Port 0 asks the OS for a free port; the socket is closed so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "stubs/StubServer.java", String.valueOf(port), folder.getPath())
                .redirectErrorStream(true).start();
        // Reading the first line waits until the server reports it is listening; stderr is merged
        // so a startup error appears in the exception.
        String first = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (first == null || !first.startsWith("StubServer on")) {
            throw new IOException("StubServer did not start: " + first);
        }
        System.setProperty("rebuilttool.server", "http://127.0.0.1:" + port);
        return server;
    }

    /**
     * Like Runnable but allowed to throw, so captured jobs can assert and call throwing code.
     */
    public interface Job {
        void run() throws Exception;
    }

    /** what job prints to System.out */
    public static String captureOut(Job job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on; the finally restores System.out even when the job throws, and the bytes
        // are decoded with the platform charset.
        System.setOut(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }
}
