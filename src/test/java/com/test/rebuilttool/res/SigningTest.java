/*
 * Tests AdbUtils signing, verification and certificate reading, and the keystore download in
 * ResManager, against a local server process serving serverDir. setUp gives each test a fresh work
 * dir, a copy of the test APK as app.apk and a new server; tearDown stops it and clears the server
 * property.
 */
package com.test.rebuilttool.res;

import com.test.rebuilttool.TestSupport;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.AdbUtils;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The signing jobs and the keystore API, with stubs/StubServer.java serving serverDir.
 */
public class SigningTest {
    private File workDir;
    private File serverDir;
    private File apk;
    private Process server;

    @Before
    public void setUp() throws IOException {
        workDir = TestSupport.newWorkDir();
        serverDir = new File(workDir, "server");
        serverDir.mkdirs();
        apk = new File(workDir, "app.apk");
        FileUtils.copyFile(TestSupport.apk("com.example.testapp"), apk);
        server = TestSupport.startServer(serverDir);
    }

    @After
    public void tearDown() {
        server.destroy();
        System.clearProperty("rebuilttool.server");
    }

    /**
     * Generates an RSA key pair with keytool, with store and key password 123456 and CN equal to
     * the alias.
     */
    private File keystore(File file, String alias) {
        MTUtils.execCmd("keytool -genkeypair -keyalg RSA -dname CN=" + alias + " -alias " + alias
                + " -storepass 123456 -keypass 123456 -keystore \"" + file + "\"");
        return file;
    }

    @Test
    public void apkSignThenVerify() throws Exception {
        final String ks = keystore(new File(workDir, "my.keystore"), "my").getPath();
        final String out = apk.getPath().replace(".apk", "_signed.apk");
        // out is zip-aligned first; apkSign then writes the signed APK to that same path.
        assertTrue(AdbUtils.zipAlign(apk.getPath(), out));
        // verifyV2Sign reports through System.out, so its lines are captured and searched.
        String log = TestSupport.captureOut(() -> {
            assertTrue(AdbUtils.apkSign(ks, apk.getPath(), out, "my", "123456"));
            AdbUtils.verifyV2Sign(out);
        });
        assertTrue(log.contains("Verified using v1 scheme (JAR signing):true"));
        assertTrue(log.contains("Verified using v2 scheme (APK Signature Scheme v2):true"));
        assertTrue(log.contains("verify success!"));

        // With a wrong password apkSign returns false, no 'signed file path' line is printed, the
        // aligned out file no longer exists and verification does not succeed.
        String wrong = TestSupport.captureOut(() -> {
            assertFalse(AdbUtils.apkSign(ks, apk.getPath(), out, "my", "wrong"));
            AdbUtils.verifyV2Sign(out);
        });
        assertFalse(wrong.contains("signed file path"));
        assertFalse(new File(out).exists());
        assertFalse(wrong.contains("verify success!"));
    }

    @Test
    public void checkSignOfCertificate() throws IOException {
        File ks = keystore(new File(workDir, "my.keystore"), "tester");
        // jarsigner names the block after the upper-cased alias, so alias tester yields
        // META-INF/TESTER.RSA, which unzip extracts into the work dir.
        MTUtils.execCmd("jarsigner -keystore \"" + ks + "\" -storepass 123456 \"" + apk + "\" tester");
        MTUtils.execCmd("cd \"" + workDir + "\" && unzip -o \"" + apk + "\" META-INF/TESTER.RSA");

        String result = AdbUtils.checkSign(new File(workDir, "META-INF/TESTER.RSA"));

        // checkSign output holds the owner and a SHA256 fingerprint, and the ownership check
        // returns false for this self-made certificate.
        assertTrue(result.contains("Owner: CN=tester"));
        assertTrue(result.contains("SHA256: "));
        assertFalse(AdbUtils.isAvidlySigned(result));
    }

    @Test
    public void signWithAvidlyKeystoreFromServer() throws IOException {
        // A keystore placed in serverDir is what the server returns; the restored file must match
        // it byte for byte.
        File served = keystore(new File(serverDir, "avidly.keystore"), "key");
        ResManager resManager = new ResManager();

        assertTrue(resManager.checkKeystoreFile(true));
        assertTrue(resManager.restoreAvidlyKeystore());
        File restored = new File(DirManager.getInstance().getAvidllyKeystorePath());
        assertArrayEquals(FileUtils.readFileToByteArray(served), FileUtils.readFileToByteArray(restored));
        // Signing writes appsigned.apk to the work dir; deleting the keystore afterwards removes
        // the restored file.
        AdbUtils.signWithAvidlyKeyStore(apk, restored.getPath());
        assertTrue(resManager.deleteAvidlyKeystore());

        assertFalse(restored.exists());
        assertTrue(MTUtils.execCmd("jarsigner -verify \"" + new File(workDir, "appsigned.apk") + "\"").contains("jar verified."));
    }

    @Test
    public void resManagerMainPrintsApiAnswer() throws Exception {
        keystore(new File(serverDir, "avidly.keystore"), "key");
        // main prints the raw answer, a JSON object with code "200" and a data string.
        String out = TestSupport.captureOut(() -> ResManager.main(new String[0]));
        assertTrue(out.startsWith("responseData={\"code\":\"200\",\"data\":\""));
    }

    @Test
    public void noKeystoreWithoutCode200OrDataOrServer() throws IOException {
        ResManager resManager = new ResManager();
        // With no keystore in serverDir, both checking and restoring fail.
        assertFalse(resManager.checkKeystoreFile(true));
        assertFalse(resManager.restoreAvidlyKeystore());

        // A code-200 answer with empty data is also rejected; the suffix makes the program request
        // /empty/api/keystore, served from the file just written.
        FileUtils.writeStringToFile(new File(serverDir, "empty/api/keystore"), "{\"code\":\"200\",\"data\":\"\"}", StandardCharsets.UTF_8);
        System.setProperty("rebuilttool.server", System.getProperty("rebuilttool.server") + "/empty");
        assertFalse(resManager.checkKeystoreFile(true));

        // With the server stopped the check fails and no encrypted keystore file is left on disk.
        server.destroy();
        assertFalse(resManager.checkKeystoreFile(true));
        assertFalse(new File(DirManager.getInstance().getAvidllyKeystoreEncryptPath()).exists());
    }
}
