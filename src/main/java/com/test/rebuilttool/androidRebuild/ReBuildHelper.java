/*
 * Turns an APK into a debug build: rebuildDebugApk decodes it into a temp folder, copies prepared
 * smali into a new smali_classesN folder, rewrites the manifest so the debug activities become the
 * launcher, adds the MTAppTheme style, then rebuilds with the apktool jar and signs with
 * jarsigner. Each XML edit reads the file into lines, deletes and recreates it, then writes the
 * edited lines back. Success of each external command is judged by the shared static
 * MTUtils.execResult, so it must be read before another command runs. Progress goes through
 * logInfo to an optional listener.
 */
package com.test.rebuilttool.androidRebuild;

import brut.androlib.AndrolibException;
import brut.androlib.ApkDecoder;
import brut.directory.DirectoryException;

import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Objects;

/**
 * 回编译Helper
 */
public class ReBuildHelper {
    /**
     * Folder under the work directory holding the debug smali; getDebugSmailsePath joins it by
     * plain concatenation, so the work dir string must already end with a separator.
     */
    public static final String SMAILFILE_NAME = "debugsmalis-v3.6";
    /**
     * Null until setMainLoggerListener is called, and logInfo drops messages while it is null.
     */
    private MainLoggerListener mainLoggerListener;
    /**
     * Eagerly created single instance; updateManifest logs through getInstance(), which is this
     * same object.
     */
    private static final ReBuildHelper ourInstance = new ReBuildHelper();

    public static ReBuildHelper getInstance() {
        return ourInstance;
    }

    private ReBuildHelper() {
    }


    /**
     * Activity declarations appended inside application by reWriteManifest; the first carries the
     * MAIN/LAUNCHER filter, so it becomes the entry point, and every one uses MTAppTheme, which
     * updateRes adds to styles.xml.
     */
    public String getDebugManifestStr() {
        return "<activity android:name=\"com.miaotao.mopub_android_demo.actys.MTDebugActivity\" android:theme=\"@style/MTAppTheme\" >\n" +
                "            <intent-filter>\n" +
                "                <action android:name=\"android.intent.action.MAIN\" />\n" +
                "\n" +
                "                <category android:name=\"android.intent.category.LAUNCHER\" />\n" +
                "            </intent-filter>\n" +
                "        </activity>\n" +
                "        <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTAdUnionActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                " \n" +
                "\n" +
                "         <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTCheckInfoActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                "\t\t<activity android:name=\"com.miaotao.mopub_android_demo.actys.MTBannerActivity\" android:theme=\"@style/MTAppTheme\"/>\n" +
                "        <activity android:name=\"com.miaotao.mopub_android_demo.actys.MTTestGameUnitActivity\" android:theme=\"@style/MTAppTheme\"/>";
    }

    /**
     * 合入调试用的Manifest内容
     */
    public void updateManifest(String oringPath) {
        getInstance().logInfo("update Manifest...");
        ArrayList<String> lines = new ArrayList<>();
        InputStream is;
        try {
            is = new FileInputStream(oringPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String str = null;
            while ((str = reader.readLine()) != null) {
                lines.add(str);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty list means the file was empty or could not be opened, and the manifest is then
        // left untouched.
        if (lines.size() > 0) {
            // The original is deleted, then after a 500 ms pause recreated before reWriteManifest
            // opens it for writing.
            File file = new File(oringPath);
            file.delete();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            file = new File(oringPath);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reWriteManifest(lines, oringPath);
        } else {
            getInstance().logInfo("read manifest error");
        }

    }

    /**
     * Copies lines up to but not including the </application> line, dropping each line that
     * mentions MAIN or LAUNCHER, so the original launcher keeps its intent-filter tags but no
     * longer starts the app. originNameNumber ends as the index of the last MAIN line seen.
     */
    public void reWriteManifest(ArrayList<String> list, String path) {
        OutputStream ot;
        int originNameNumber = 0;
        try {

            ot = new FileOutputStream(path);
            BufferedWriter br = new BufferedWriter(new OutputStreamWriter(ot));
            for (int i = 0; i < list.size(); i++) {
                String line = list.get(i);
                if (line.contains("android.intent.action.MAIN")) {
                    originNameNumber = i;
                } else if (line.contains("android.intent.category.LAUNCHER")) {
                    continue;
                } else if (line.contains("</application>")) {
                    break;
                } else {
                    br.write(line + '\n');
                }
            }


            // Walks back from the MAIN line to the activity tag: if two lines up is the
            // intent-filter (activity at 10, filter at 11, another line at 12, MAIN at 13) it
            // steps back 3 to 10; otherwise the filter is directly above and it steps back 2.
            if (list.get(originNameNumber - 2).contains("intent-filter")) {
                originNameNumber -= 3;
            } else {
                originNameNumber -= 2;
            }
            String originNameLine = list.get(originNameNumber);
            // Offset 6 skips past name=" to the value's first character, e.g. <activity
            // android:name=".Home"> yields .Home; indexOf takes the first name= on the line.
            int startIndex = originNameLine.indexOf("name=");
            String sub = originNameLine.substring(startIndex + 6);
            String name = sub.substring(0, sub.indexOf("\""));
            getInstance().logInfo("launcher name :" + name);
            // The list is reused for the tail: a meta-data entry recording the old launcher class,
            // the debug activities, and the closing application and manifest tags the copy loop
            // stopped before.
            list.clear();
            String s = "<meta-data\n" +
                    "            android:name=\"mopub_debug_orign_launcher\"\n" +
                    "            android:value=\"" + name + "\" />";
            list.add(s);
            list.add(getDebugManifestStr());
            list.add(
                    "    </application>\n" +
                            "</manifest>"
            );

            for (String l : list) {
                br.write(l + '\n');
            }
            br.flush();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds with the apktool jar from DirManager; paths are quoted so spaces survive, and -f
     * forces a full rebuild. rebuildDebugApk judges failure by MTUtils.execResult, not by this
     * returned string.
     */
    public String rebuilt(File srcDir, File outfile) {
        logInfo("rebuilt...");
        if (outfile.exists()) {
            logInfo("delete old same name file...");
            outfile.delete();
        }
        String cmd = "java -jar " + DirManager.getApktoolPath() + " b " + "\"" + srcDir + "\"" + " -o " + "\"" + outfile + "\" -f";
        String res = "";
        if (MTUtils.isWinOS()) {
            res = MTUtils.execOnWindows(cmd);
        } else {
            res = Objects.requireNonNull(MTUtils.execOnMac(cmd));
        }

        return res;
    }

    public void setMainLoggerListener(MainLoggerListener mainLoggerListener) {
        this.mainLoggerListener = mainLoggerListener;
    }

    /**
     * Copies resPath's contents into the next free smali_classesN folder. Folders named
     * smali_classes* are counted, one is added for the plain smali folder, then one more gives the
     * new index: with smali, smali_classes2 and smali_classes3 the count goes 2, 3, and the copy
     * lands in smali_classes4. An unlistable path counts as zero, giving smali_classes2.
     */
    public void insertIntoDex(String path, String resPath) {
        logInfo("insertIntoDex...to " + path);
        File file = new File(path);
        File[] files = file.listFiles();
        int dexcount = 0;
        for (File f : files == null ? new File[0] : files) {
            if (f.isDirectory() && f.getName().contains("smali_classes")) {
                dexcount++;
            }
        }
        dexcount++;
        logInfo("dexcount :" + dexcount);
        String destPath = path + File.separator + "smali_classes" + (dexcount + 1);
        MTUtils.createDirIfNotExist(destPath);
        try {
            logInfo("copy start");
            MTUtils.copyFolder(new File(resPath), new File(destPath));
            logInfo("copy end");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private String getDebugSmailsePath() {
        return DirManager.getInstance().getWorkDir() + SMAILFILE_NAME;
    }

    public void logInfo(String msg) {
        if (mainLoggerListener != null) {
            mainLoggerListener.updateLog(msg);
        }
    }

    /**
     * Signs the rebuilt APK in place with jarsigner using SHA1withRSA and SHA1 digests, the debug
     * keystore from DirManager and the alias debug.keystore; the exit status lands in
     * MTUtils.execResult.
     */
    public String sign(File file) {
        logInfo("sign...");
        String path = file.getAbsolutePath();
        String kestore = DirManager.getInstance().getDebugKeyStorePath();
        String cmd = "jarsigner -verbose -sigalg SHA1withRSA -digestalg SHA1 -keystore \"" + kestore + "\" -storepass 123456 " + "\"" + path + "\"" + " debug.keystore";
        String res = MTUtils.execCmd(cmd);
        logInfo("sign end");
        return res;
    }


    /**
     * Same read, delete, pause, recreate sequence as updateManifest, applied to styles.xml; an
     * empty or unreadable file is only logged.
     */
    public void updateRes(String oringPath) {
        logInfo("updateRes...");
        ArrayList<String> lines = new ArrayList<>();
        InputStream is;
        try {
            is = new FileInputStream(oringPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String str = null;
            while ((str = reader.readLine()) != null) {
                lines.add(str);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (lines.size() > 0) {
            File file = new File(oringPath);
            file.delete();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            file = new File(oringPath);
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reWriteRes(lines, oringPath);
        } else {
            logInfo("read style.xml error");

        }
    }

    /**
     * Inserts an empty MTAppTheme style at positions 2 and 3, after the file's first two lines; a
     * list shorter than two lines throws IndexOutOfBoundsException, which the IOException handler
     * does not catch. Both inserted strings already end in a newline, so each gets a blank line
     * after it.
     */
    public void reWriteRes(ArrayList<String> list, String path) {
        OutputStream ot;
        try {
            String s = "    <style name=\"MTAppTheme\" parent=\"@style/Theme.AppCompat.Light.DarkActionBar\">\n";
            list.add(2, s);
            list.add(3, "    </style>\n");
            ot = new FileOutputStream(path);
            BufferedWriter br = new BufferedWriter(new OutputStreamWriter(ot));
            for (int i = 0; i < list.size(); i++) {
                String line = list.get(i);
                br.write(line + '\n');
            }
            br.flush();
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns the signed APK's absolute path, or null if apktool or jarsigner exits non-zero;
     * decode and directory errors propagate as the declared exceptions.
     */
    public String rebuildDebugApk(File inFile) throws AndrolibException, IOException, DirectoryException {
        String name = inFile.getName();
        // Drops a four-character suffix such as .apk and all spaces, e.g. My Game.apk becomes
        // MyGame, which names both the temp folder and MyGame_test.apk in the build dir.
        String originName = name.substring(0, name.length() - 4);
        originName = originName.replaceAll(" ", "");
        String destPath = DirManager.getInstance().getTempDir() + originName;
        File destFile = new File(destPath);
        // An earlier decode in the same folder is removed so stale files are not rebuilt.
        if (destFile.exists()) {
            logInfo("deleteDir existed ... " + destFile);
            MTUtils.deleteDir(destFile);
        }

        ApkDecoder apkDecoder = new ApkDecoder();
        logInfo("decode start... ");
        apkDecoder.setOutDir(destFile);
        apkDecoder.setApkFile(inFile);
        apkDecoder.decode();
        logInfo("decode end... ");
        // The smali copy and both XML edits must finish before rebuilt packages the folder, and
        // the new manifest refers to MTAppTheme, which updateRes adds.
        insertIntoDex(destPath, getDebugSmailsePath() + File.separator + "com");
        updateManifest(destPath + File.separator + "AndroidManifest.xml");
        updateRes(destPath + File.separator + "res" + File.separator + "values" + File.separator + "styles.xml");
        File rebuiltFile = new File(DirManager.getInstance().getBuildDir() + originName + "_test.apk");
        if (rebuiltFile.exists()) {
            logInfo("delete exist apk");
            rebuiltFile.delete();
        }
        String res = rebuilt(destFile, rebuiltFile);
        // execResult is set by whichever command ran last, so it is read right after rebuilt and
        // again right after sign.
        if (MTUtils.execResult != 0) {
            logInfo("rebuild apk failed ,exec cmd exit code:" + MTUtils.execResult);
            logInfo("rebuild apk failed ,result:" + res);
            return null;
        } else {
            String res2 = sign(rebuiltFile);

            if (MTUtils.execResult != 0) {
                logInfo("resing apk failed ,exec cmd exit code:" + MTUtils.execResult);
                logInfo("resing apk failed ,result:" + res2);
                return null;
            } else {
                logInfo("finished!");
                logInfo("debug apk path :" + rebuiltFile);
                return rebuiltFile.getAbsolutePath();
            }

        }
    }

    /**
     * 若反编译目录中没有recyclerView，则将其插入到新的dex目录中
     *
     * @param destPath 反编译输出目录
     */
    private void updateRecyclerView(String destPath) {
        if (hasRecyclerView(destPath)) {
            logInfo("has recyclerView");
            return;
        }
        logInfo("insert recyclerView...");
        File res = new File(DirManager.getInstance().getRecycleViewResPath());
        // A missing resource folder is fatal here, raised as an unchecked RuntimeException after
        // logging.
        if (!res.exists()) {
            logInfo("recyclerView res not exist");
            throw new RuntimeException("recyclerView res not exist");
        }
        insertIntoDex(destPath, DirManager.getInstance().getRecycleViewResPath());

    }

    /**
     * Checks every entry whose name contains smali, so smali and each smali_classesN folder, for
     * an androidx/recyclerview directory; requireNonNull makes an unlistable destPath throw
     * NullPointerException rather than return false.
     */
    private boolean hasRecyclerView(String destPath) {
        File destdir = new File(destPath);
        for (File f : Objects.requireNonNull(destdir.listFiles())) {
            if (f.getName().contains("smali") && f.isDirectory()) {
                String path = f.getAbsolutePath() + File.separator + "androidx" + File.separator + "recyclerview";
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }


}
