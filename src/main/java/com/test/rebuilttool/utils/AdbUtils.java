/*
 * Wraps the Android command-line tools adb, aapt, zipalign, the apksigner jar, jarsigner and
 * keytool behind static helpers. Each helper builds a command string and runs it through MTUtils.
 * It then reads either the returned output text or the shared MTUtils.execResult exit code, which
 * is why execResult is read right after the call it belongs to. Tool paths come from DirManager,
 * and MTUtils.isWinOS picks the platform runner. Signing runs validApkSignJar, then zipAlignCheck,
 * then zipAlign if the check fails, and finally apksigner, with LoggerHelper's outLogInUI switched
 * on during the work.
 */
package com.test.rebuilttool.utils;

import com.test.rebuilttool.logger.LoggerHelper;
import com.test.rebuilttool.manager.DirManager;

import java.io.File;

public class AdbUtils {
    /**
     * @return true if "adb devices" lists at least one device
     */
    public static boolean isAdbDeviceConneced() {
        boolean isconnected = false;
        String deices = execAdbCmd(" devices");
        // adb prints a "List of devices attached" header, so output that ends right after it, with
        // one or two newlines, means no device is listed. Any other output counts as connected.
        if (deices.endsWith("attached\n\n") || deices.endsWith("attached\n")) {
            isconnected = false;
        } else {
            isconnected = true;
        }
        return isconnected;
    }

    public static String getPkgFromApk(String filepath) {

        File file = new File(filepath);
        if (!file.exists()) {
            System.out.println("getPkgFromApk file not exist :" + file.getAbsolutePath());
            return "";
        }

        // The path is wrapped in double quotes so spaces survive, and the output is parsed only
        // when execResult is 0.
        String result = MTUtils.execCmd(DirManager.getAaptPath() + " dump badging " + '"'+file.getAbsolutePath() + '"');
        if (MTUtils.execResult != 0) {
            System.out.println("getPkgFromApk exec result !=0");
            return "";
        }
        // "package: name=" is 14 characters long, so start + 15 also skips the opening quote. For
        // example, "package: name='com.x.y' ..." yields "com.x.y", cut at the next single quote.
        int start = result.indexOf("package: name=");
        String sub = result.substring(start + 15);
        return sub.substring(0, sub.indexOf("'")


        );
    }

    public static boolean isApkDebuggable(String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            return false;
        }

        String result="";
        // Unlike getPkgFromApk, this picks the Windows or the other runner explicitly instead of
        // going through execCmd.
        if (MTUtils.isWinOS()) {
            result = MTUtils.execOnWindows(DirManager.getAaptPath() + " dump badging " + '"'+file.getAbsolutePath() + '"');
        } else {
            result = MTUtils.execOnMac(DirManager.getAaptPath() + " dump badging " + '"'+file.getAbsolutePath() + '"');
        }
        if (MTUtils.execResult != 0) {
            return false;
        }
        // The result depends only on whether aapt's badging output contains the
        // application-debuggable line.
        return result.contains("application-debuggable");
    }

    public static String installRe(String path) {
        // -r replaces an existing install; -t is added only when aapt reports the APK as
        // debuggable.
        String cmdargs=isApkDebuggable(path)?" install -r -t ":" install -r ";
        return execAdbCmd(cmdargs+'"'+path+'"');
    }

    public static String install(String path) {
        String cmdargs=isApkDebuggable(path)?" install -t ":" install ";
        return execAdbCmd(cmdargs+'"'+path+'"');
    }

    /**
     * The package name is passed unquoted, after two spaces.
     */
    public static String uninstall(String pkg) {
        return execAdbCmd("  uninstall " + pkg);
    }

    public static String showRunningpkg() {
        try {
            // The grep runs in the device shell, so only the mCurrentFocus line comes back.
            String cmd = " shell dumpsys window | grep mCurrentFocus";
            String result = execAdbCmd(cmd);
            if ("".equals(result)){
                return "";
            }
            System.out.println(result);
            // Takes the text after "u0", skips one more character, and stops at the first "/". For
            // example, "mCurrentFocus=Window{abc u0 com.x.y/com.x.y.Main}" gives "com.x.y".
            int start = result.indexOf("u0");
            String sub = result.substring(start + 2);
            String re = sub.substring(1, sub.indexOf("/"));
            System.out.println("\nre" + re);
            return re;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getRunningApkPath() {
        String pkg = showRunningpkg();
        if ("".equals(pkg)) {
            return "";
        }
        String path = execAdbCmd(" shell pm path " + pkg);
        System.out.println("apk path in device:" + path);
        if (path.equals("")) {
            return "";
        }
        // pm path prints lines such as "package:/a/base.apk". Newlines become spaces and the text
        // is split on ":". For example, "package:/a/base.apk package:/a/split.apk" gives paths[1]
        // = "/a/base.apk package", which is cut after the first ".apk" to "/a/base.apk".
        path = path.replace("\n", " ");
        String[] paths = path.split(":");
        // The pulled file goes into the build directory as base.apk, and any older copy is deleted
        // first.
        String destpath = DirManager.getInstance().getBuildDir() + "base.apk";
        File file = new File(destpath);
        if (file.exists()) {
            file.delete();
        }
        path = paths[1];
        path = path.substring(0, path.indexOf(".apk") + 4);
        execAdbCmd(" pull " + path + " " + '"' + destpath + '"');
        return file.getAbsolutePath();
    }

    public static String execAdbCmd(String cmd) {
        // cmd is appended directly to the adb path, so every caller starts it with a space.
        if (!MTUtils.isWinOS()) {
            return MTUtils.execOnMac(DirManager.getLinuxAdbtoolPath() + cmd);
        } else {
            return MTUtils.execOnWindows(DirManager.getWindowsAdbtoolPath() + cmd);
        }
    }


    /**
     * @return return true if apk alignment is 4byte
     */
    public static boolean zipAlignCheck(String apkPath) {
        LoggerHelper.getInstance().outLogInUI = true;
        String destPath = DirManager.getZipAlignPath();
        File file = new File(destPath);
        // zipalign is downloaded once to DirManager.getZipAlignPath(), as the Windows build or the
        // other one, and marked executable; later calls reuse that file.
        if (!file.exists()) {
            System.out.println("downloading zipalign...");
            String url = "";
            if (MTUtils.isWinOS()) {
                url = "https://files.example/tools/zipalign.exe";
            } else {
                url = "https://files.example/tools/zipalign";
            }
            boolean downloadResult = MTNetWorkHelper.httpDownload(url, file.getAbsolutePath());
            if (!downloadResult) {
                System.out.println("download failed!");
                return false;
            }
            System.out.println("download succeed!");
            boolean canExec = file.canExecute();
            System.out.println("zipalign executable:" + canExec);
            if (!canExec) {
                boolean s = file.setExecutable(true);
                System.out.println("result of set zipalign executable true" + s);
            }
            boolean canExecNow = file.canExecute();
            System.out.println("zipalign executable:" + canExecNow);
            if (!canExecNow) {
                System.out.println("zipalign can not execute");
                return false;
            }
        }
        // -c only checks, -v is verbose, and 4 is the alignment in bytes; exit code 0 means the
        // APK is aligned.
        String commend = DirManager.getZipAlignPath() + " -c -v 4 " + '"'+apkPath+'"';
        MTUtils.execCmd(commend);
        LoggerHelper.getInstance().outLogInUI = false;
        return MTUtils.execResult == 0;
    }

    public static boolean zipAlign(String apkPath, String outPath) {
        LoggerHelper.getInstance().outLogInUI = true;
        File outFile = new File(outPath);
        if (outFile.exists()) {
            outFile.delete();
        }
        // Without -c, zipalign writes an aligned copy. The output was deleted above because
        // zipalign refuses to overwrite an existing output unless -f is given.
        String commend = DirManager.getZipAlignPath() + " 4 " + '"'+apkPath+'"' + " " + '"'+outPath+'"';
        MTUtils.execCmd(commend);
        LoggerHelper.getInstance().outLogInUI = false;
        return MTUtils.execResult == 0;
    }

    public static boolean validApkSignJar() {
        String path = DirManager.getApkSignerPath();
        File file = new File(path);

        // The jar is downloaded only when the file is missing; an existing file is accepted
        // without looking at its content.
        if (file.exists()) {
            System.out.println("apksigner.jar existed!");
            return true;
        }
        System.out.println("downloading apksigner.jar .....");
        String url = "https://files.example/tools/apksigner.jar";
        boolean downloadResult = MTNetWorkHelper.httpDownload(url, file.getAbsolutePath());
        if (!downloadResult) {
            System.out.println("down load apksigner.jar failed");
            return false;
        }
        System.out.println("down load apksigner.jar succeed！");
        return true;
    }

    public static void apkSignForWeb(String ksPath, String inPutApkPath, String outputApkPath, String alias, String ksPass,String zipalignPath){
    }
    /**
     * java -jar apksigner.jar sign --ks &lt;keystore&gt; --ks-key-alias &lt;alias&gt; --ks-pass pass:&lt;password&gt; -v --out &lt;out.apk&gt; &lt;in.apk&gt;
     */

    public static boolean apkSign(String ksPath, String inPutApkPath, String outputApkPath, String alias, String ksPass) {
        LoggerHelper.getInstance().outLogInUI = true;
        boolean r = validApkSignJar();
        if (!r){
            return false;
        }
        File destFile=new File(outputApkPath);
        if (destFile.exists()){
            System.out.println("deleteing exist out file...");
            boolean res=MTUtils.deleteDir(destFile);
            if (!res){
                System.out.println("delete exist out file failed! path = "+ outputApkPath);
                System.out.println("please delete it manually and try again!");
                LoggerHelper.getInstance().outLogInUI=false;
                return false;
            }
        }
        // The temporary aligned copy sits next to the input, e.g. app.apk becomes
        // app_zipaligned.apk. replace changes every ".apk" in the path, not only the suffix.
        String zippedPath = inPutApkPath.replace(".apk", "_zipaligned.apk");
        if (!zipAlignCheck(inPutApkPath)) {
            System.out.println("file not zipaligned ,zipalign ......");
            boolean res = zipAlign(inPutApkPath, zippedPath);
            if (!res) {
                System.out.println("zipalign failed");
                LoggerHelper.getInstance().outLogInUI = false;
                return false;
            }
            // From here on the aligned copy is signed instead of the original input.
            inPutApkPath = zippedPath;
        } else {
            LoggerHelper.getInstance().outLogInUI = true;
            System.out.println("file has zipalign  4-byte ,start sign...");
        }
        LoggerHelper.getInstance().outLogInUI = true;
        try {
            String[] params = new String[]{"sign", "--ks", ksPath, "--ks-key-alias", alias, "--ks-pass", "pass:" + ksPass, "-v",
                    "--out", outputApkPath, inPutApkPath};
            StringBuilder builder=new StringBuilder();
            // Each argument is wrapped in double quotes and followed by a space, so paths
            // containing spaces stay single arguments.
            for (String s:params){
                builder.append('"').append(s).append("\" ");
            }
            String commend="java -jar " +DirManager.getApkSignerPath()+" "+builder.toString();
            MTUtils.execCmd(commend);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sign failed!!");
            System.out.println("sign failed!!");

            return false;
        } finally {
            // The finally block removes the temporary aligned copy whether signing returned or
            // threw. Success is judged by execResult from the apksigner run.
            File zippedFile = new File(zippedPath);
            if (zippedFile.exists()) {
                zippedFile.delete();
            }

            if (MTUtils.execResult == 0) System.out.println("signed file path :" + outputApkPath);
            LoggerHelper.getInstance().outLogInUI = false;
        }
        return MTUtils.execResult == 0;
    }

    /**
     * 验证apk 签名
     * java -jar $APKSIGNERJAR verify -v $OUTPATH/out.apk
     */
    public static void verifyV2Sign(String apkPath){
        LoggerHelper.getInstance().outLogInUI = true;
        boolean r = validApkSignJar();
        if (!r) {
            return;
        }
        System.out.println("verifying sign... -------------------------\n\n\n\n");
        try {
            String commend="java -jar " +DirManager.getApkSignerPath()+" verify -v "+'"'+apkPath+'"';

            String sb = MTUtils.execCmd(commend);
            // Success needs both the v1 and the v2 lines to report true; other schemes in the
            // output are not looked at.
            String v1True="Verified using v1 scheme (JAR signing): true";
            String v2True="Verified using v2 scheme (APK Signature Scheme v2): true";
          boolean v1= sb.contains(v1True);
            boolean v2= sb.contains(v2True);
            System.out.println("Verified using v1 scheme (JAR signing):"+v1);

            System.out.println("Verified using v2 scheme (APK Signature Scheme v2):"+v2);
            if (v1&&v2){
                System.out.println("verify success!");
                System.out.println("file path = "+apkPath);
            }else {
                System.out.println("verify failed!");
                System.out.println("verify failed!");
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }finally {
            LoggerHelper.getInstance().outLogInUI=false;
        }

    }

    public static String resignApk(File apkFile, File keystorefile, String keypass, String keystore_pass, String alia) {
        String destpath = "";
        // The output name inserts "signed" before the extension in the same folder, e.g. app.apk
        // becomes appsigned.apk. Other extensions leave destpath empty.
        if (apkFile.getName().endsWith(".apk")) {
            destpath = apkFile.getParent() + File.separator + apkFile.getName().replace(".apk", "signed.apk");
        } else if (apkFile.getName().endsWith(".aab")) {
            destpath = apkFile.getParent() + File.separator + apkFile.getName().replace(".aab", "signed.aab");
        }
        File file = new File(destpath);
        if (file.exists()) {
            file.delete();
        }
        // jarsigner signs with SHA-256 digests. The paths are quoted, while the passwords and
        // alias are passed unquoted.
        String cmd = "jarsigner -verbose -digestalg SHA-256 -keystore \"" + keystorefile.getAbsolutePath() + "\" -keypass " + keypass + " -storepass " + keystore_pass + " -signedjar \"" + destpath + "\"  \"" + apkFile.getAbsolutePath() + "\"" + " " + alia;

        return MTUtils.execCmd(cmd);

    }

    public static String signWithAvidlyKeyStore(File apk, String keystore) {
        // The arguments follow resignApk's order: key password, store password, alias.
        return resignApk(apk, new File(keystore), "123456", "123456", "key");
    }

    public static String checkSign(File rsafile) {
        // keytool -printcert prints the certificate's owner and fingerprints; the raw output is
        // returned for the fingerprint check below.
        return MTUtils.execCmd("keytool -printcert -file \"" + rsafile.getAbsolutePath() + "\"");
    }

    public static boolean isAvidlySigned(String reslut) {
        // Returns true only when the keytool output contains both the SHA1 and the SHA256 lines
        // with these exact values.
        if (reslut.contains("SHA1: 7F:DA:5B:68:33:3A:B7:27:36:42:2B:A9:FD:A5:BA:61:10:09:C9:D7") && reslut.contains("SHA256: 78:6B:55:83:44:E7:54:C7:AA:16:DF:91:A1:9B:BD:E4:49:8E:2D:17:79:71:E0:B9:C3:43:EE:B7:DD:CA:EB:1D")) {
            return true;
        } else {
            return false;
        }
    }

    public static String clearCache(String pkg) {
        // pm clear wipes the app's data on the connected device.
        return execAdbCmd(" shell pm clear " + pkg);
    }

    public static boolean isPkgInstalled(String pkg) {
        // The exit code and empty output are checked before searching. contains is a substring
        // test, so "com.x" also matches a listed "package:com.x.y".
        String res = execAdbCmd(" shell pm list packages");
        System.out.println("isntalled packages :" + res);
        if (MTUtils.execResult != 0) {
            return false;
        }
        if ("".equals(res)) {
            return false;
        }
        if (res.contains(pkg)) {
            return true;
        } else {
            return false;
        }
    }
}
