/*
 * Tests ReBuildHelper on a fresh work dir: a full debug rebuild of the test APK checked through
 * the log, aapt badging and the dex content. It then covers the manifest, smali-folder and styles
 * rewrites on small inputs, and the output and exit code of MTUtils.execCmd.
 */
package com.test.rebuilttool.androidRebuild;

import com.test.rebuilttool.TestSupport;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ReBuildHelperTest {
    private File workDir;

    @Before
    public void setUp() throws IOException {
        workDir = TestSupport.newWorkDir();
    }

    @Test
    public void rebuildDebugApkMakesSignedApkLaunchingDebugActivity() throws Exception {
        final List<String> log = new ArrayList<>();
        // MainLoggerListener has one method, so log::add collects every message the rebuild
        // reports.
        ReBuildHelper.getInstance().setMainLoggerListener(log::add);
        String out = ReBuildHelper.getInstance().rebuildDebugApk(TestSupport.apk("com.example.testapp"));

        // The debug APK is written to build/<package>_test.apk under the work dir.
        assertEquals(new File(workDir, "build/com.example.testapp_test.apk").getPath(), out);
        assertTrue(log.get(log.size() - 1).startsWith("debug apk path :"));
        assertTrue(log.contains("launcher name :com.example.testapp.MainActivity"));
        // aapt shows the launchable activity replaced by the debug activity, while the log names
        // the original launcher.
        assertTrue(MTUtils.execCmd(DirManager.getAaptPath() + " dump badging \"" + out + "\"")
                .contains("launchable-activity: name='com.miaotao.mopub_android_demo.actys.MTDebugActivity'"));
        try (ZipFile zip = new ZipFile(out)) {
            // The output carries a DEBUG_KE certificate block, so it is signed.
            assertNotNull(zip.getEntry("META-INF/DEBUG_KE.RSA"));
            // ISO-8859-1 maps each byte to one char, so class descriptors can be found by
            // substring search in the binary dex.
            String dex = IOUtils.toString(zip.getInputStream(zip.getEntry("classes2.dex")), StandardCharsets.ISO_8859_1);
            for (String name : new String[]{"MTDebugActivity", "MTAdUnionActivity", "MTCheckInfoActivity", "MTBannerActivity", "MTTestGameUnitActivity"}) {
                assertTrue(name, dex.contains("Lcom/miaotao/mopub_android_demo/actys/" + name + ";"));
            }
        }
    }

    /**
     * A missing input APK must throw rather than return a path.
     */
    @Test(expected = Exception.class)
    public void rebuildDebugApkOfMissingFileFails() throws Exception {
        ReBuildHelper.getInstance().rebuildDebugApk(new File(workDir, "nothere.apk"));
    }

    private String rewriteManifest(String... lines) throws IOException {
        File file = new File(workDir, "AndroidManifest.xml");
        // Copying into an ArrayList gives reWriteManifest a resizable list, unlike the fixed-size
        // Arrays.asList view.
        ReBuildHelper.getInstance().reWriteManifest(new ArrayList<>(Arrays.asList(lines)), file.getPath());
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    @Test
    public void reWriteManifestFindsLauncherWithAndWithoutIntentFilterTwoAboveMain() throws IOException {
        String plain = rewriteManifest("<manifest package=\"p\">", "<application>",
                "<activity android:name=\"com.example.Main\">", "<intent-filter>",
                "<action android:name=\"android.intent.action.MAIN\"/>",
                "<category android:name=\"android.intent.category.LAUNCHER\"/>",
                "</intent-filter>", "</activity>", "</application>", "</manifest>");
        // The launcher name is written as a meta-data value, MAIN appears once, and the file ends
        // with newline-terminated closing tags.
        assertTrue(plain.contains("android:value=\"com.example.Main\""));
        assertEquals(1, plain.split("android.intent.action.MAIN", -1).length - 1);
        assertTrue(plain.endsWith("</application>\n</manifest>\n"));

        // Here the activity sits three lines above MAIN, with <intent-filter> two above it and no
        // LAUNCHER category, and the name is still found.
        String filter = rewriteManifest("<manifest package=\"p\">", "<application>",
                "<activity android:name=\"com.example.Other\">", "<intent-filter>",
                "<action android:name=\"android.intent.action.VIEW\"/>",
                "<action android:name=\"android.intent.action.MAIN\"/>",
                "</intent-filter>", "</activity>", "</application>", "</manifest>");
        assertTrue(filter.contains("android:value=\"com.example.Other\""));
    }

    @Test
    public void insertIntoDexUsesNextSmaliClassesFolder() throws IOException {
        File app = new File(workDir, "app");
        new File(app, "smali").mkdirs();
        new File(app, "smali_classes2").mkdirs();
        File res = new File(workDir, "res");
        FileUtils.writeStringToFile(new File(res, "a/A.smali"), ".class LA;", StandardCharsets.UTF_8);

        // With smali and smali_classes2 present, the resource classes go into smali_classes3,
        // keeping their relative path a/A.smali.
        ReBuildHelper.getInstance().insertIntoDex(app.getPath(), res.getPath());

        assertTrue(new File(app, "smali_classes3/a/A.smali").exists());
    }

    @Test
    public void reWriteResInsertsMTAppThemeAfterResources() throws IOException {
        File file = new File(workDir, "styles.xml");
        ReBuildHelper.getInstance().reWriteRes(new ArrayList<>(Arrays.asList("<?xml version=\"1.0\"?>", "<resources>",
                "    <style name=\"A\" />", "</resources>")), file.getPath());
        List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
        assertTrue(lines.get(2).contains("<style name=\"MTAppTheme\" parent=\"@style/Theme.AppCompat.Light.DarkActionBar\">"));
        assertTrue(lines.get(4).contains("</style>"));
        assertTrue(lines.get(6).contains("name=\"A\""));
    }

    @Test
    public void execCmdKeepsExitCodeAndMergedOutput() {
        // The command runs through a shell; stdout and stderr come back merged in order, and exit
        // code 3 is kept in execResult.
        assertEquals("out\nerr\n", MTUtils.execCmd("echo out; echo err >&2; exit 3"));
        assertEquals(3, MTUtils.execResult);
        // execResult is overwritten by each call, here back to 0.
        MTUtils.execCmd("true");
        assertEquals(0, MTUtils.execResult);
    }
}
