/*
 * Computes the paths the tool uses: the program directory comes from the running code's location,
 * with bundled tools under its tools folder, and the work directory comes from the work_dir
 * setting, with temp, build, keystore and recyclerview paths beneath it. Work-directory paths are
 * rebuilt on each call, so a changed setting applies at once. checkWorkDir creates the directories
 * and checkRes fills in debug files, so checkWorkDir should run first because keytool does not
 * create the folder it writes into.
 */
package com.test.rebuilttool.manager;

import com.test.rebuilttool.androidRebuild.ReBuildHelper;
import com.test.rebuilttool.settings.SettingHelper;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;

/**
 * 程序目录（bin 目录，工具在其 tools/ 下）与工作目录（temp、build、调试资源）
 */
public class DirManager {
    private static final DirManager ourInstance = new DirManager();
    /**
     * Names of the debug activity smali files that checkRes restores when they are missing.
     */
    private static final String[] DEBUG_ACTIVITIES = {"MTDebugActivity", "MTAdUnionActivity", "MTCheckInfoActivity", "MTBannerActivity", "MTTestGameUnitActivity"};

    public static DirManager getInstance() {
        return ourInstance;
    }

    private DirManager() {
    }

    /**
     * @return 运行中的 jar 所在目录；从 target/classes 运行时为 target/
     */
    public String getCurrBinDir() {
        // For a jar at /opt/tool/tool.jar, the parent gives /opt/tool/; a location that is not a
        // valid URI is rethrown unchecked.
        try {
            File location = new File(DirManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.getParentFile().getAbsolutePath() + File.separator;
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public String initChoosedWorkDir(String dir) {
        // Guarantees the trailing separator that the derived getters rely on when they append
        // names; for example, /data/work becomes /data/work/.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public String getWorkDir() {
        // Reads settings.properties on every call; an unset key yields an empty string, which
        // falls back to RebuiltTool under the user's home.
        String dir = SettingHelper.getInstance().readSetting("work_dir");
        if (MTUtils.isEmpty(dir)) {
            dir = System.getProperty("user.home") + File.separator + "RebuiltTool";
        }
        return initChoosedWorkDir(dir);
    }

    public String getTempDir() {
        return getWorkDir() + "temp" + File.separator;
    }

    public String getBuildDir() {
        return getWorkDir() + "build" + File.separator;
    }

    public String getDebugKeyStorePath() {
        return getWorkDir() + "debug.keystore";
    }

    public String getAvidllyKeystoreEncryptPath() {
        return getWorkDir() + "avidly.keystore.enc";
    }

    public String getAvidllyKeystorePath() {
        return getWorkDir() + "avidly.keystore";
    }

    public String getRecycleViewResPath() {
        return getWorkDir() + "recyclerview" + File.separator;
    }

    public void checkWorkDir() {
        MTUtils.createDirIfNotExist(getWorkDir());
        MTUtils.createDirIfNotExist(getTempDir());
        MTUtils.createDirIfNotExist(getBuildDir());
    }

    /**
     * 工作目录中没有时，从 jar 中复制调试 smali，并用 keytool 生成 debug.keystore
     */
    public void checkRes() {
        String actys = ReBuildHelper.SMAILFILE_NAME + "/com/miaotao/mopub_android_demo/actys/";
        for (String name : DEBUG_ACTIVITIES) {
            // Missing files are copied from the same relative path inside the jar; existing ones
            // are left untouched, so local edits survive.
            File file = new File(getWorkDir() + actys + name + ".smali");
            if (!file.exists()) {
                try (InputStream is = DirManager.class.getResourceAsStream("/" + actys + name + ".smali")) {
                    FileUtils.copyInputStreamToFile(is, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!new File(getDebugKeyStorePath()).exists()) {
            // The keystore path is quoted so that a work directory containing spaces still reaches
            // keytool as one argument; the command runs through the platform shell.
            MTUtils.execCmd("keytool -genkeypair -keyalg RSA -keysize 2048 -validity 10000 -alias debug.keystore -dname \"CN=debug\""
                    + " -storepass 123456 -keypass 123456 -keystore \"" + getDebugKeyStorePath() + "\"");
        }
    }

    private static String getToolPath(String name) {
        return getInstance().getCurrBinDir() + "tools" + File.separator + name;
    }

    public static String getApktoolPath() {
        return getToolPath("apktool.jar");
    }

    public static String getAaptPath() {
        return getToolPath("aapt");
    }

    public static String getLinuxAdbtoolPath() {
        return getToolPath("adb");
    }

    public static String getWindowsAdbtoolPath() {
        return getToolPath("adb.exe");
    }

    public static String getZipAlignPath() {
        // zipalign is picked per OS here, whereas adb has separate Linux and Windows getters for
        // callers to choose between.
        return getToolPath(MTUtils.isWinOS() ? "zipalign.exe" : "zipalign");
    }

    public static String getApkSignerPath() {
        return getToolPath("apksigner.jar");
    }
}
