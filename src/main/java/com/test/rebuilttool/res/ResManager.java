/*
 * Keeps a local encrypted keystore file in step with a flag, and turns that file back into a plain
 * keystore file on request. The encrypted text is fetched from a remote API, and both file paths
 * come from the DirManager singleton. restoreAvidlyKeystore reads only the encrypted file. For
 * that reason downLoadKeystore, called directly or through checkKeystoreFile, has to run first, or
 * restore returns false. The delete methods remove either copy, and progress is printed to
 * standard output.
 */
package com.test.rebuilttool.res;

import com.google.gson.Gson;
import com.test.rebuilttool.api.Api;
import com.test.rebuilttool.login.beans.Data;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.DecodeUtils;
import com.test.rebuilttool.utils.MTUtils;

import java.io.File;
import java.io.IOException;

public class ResManager {

    /**
     * @param keyStoreExsistInDecomplieApkRes true 时确保本地有加密的 avidly keystore，没有则下载
     *                                        false 时删去本地已经存在的加密 avidly keystore
     */
    public boolean checkKeystoreFile(boolean keyStoreExsistInDecomplieApkRes) {
        // Only the encrypted file is looked at here; the plain keystore file is left alone in both
        // branches.
        String avKeyS = DirManager.getInstance().getAvidllyKeystoreEncryptPath();
        File avKeyFile = new File(avKeyS);
        // With true and the file already present, control falls through to the final return true
        // without downloading again, so an existing encrypted file is not refreshed.
        if (keyStoreExsistInDecomplieApkRes) {
            if (!avKeyFile.exists()) {
                return downLoadKeystore();
            }

        } else {
            if (avKeyFile.exists()) {
                return avKeyFile.delete();
            } else {
                return true;
            }
        }
        return true;
    }

    public boolean restoreAvidlyKeystore() {
        File encryptF = new File(DirManager.getInstance().getAvidllyKeystoreEncryptPath());
        File orignalCompressedFile = new File(DirManager.getInstance().getAvidllyKeystorePath());
        // Without the encrypted file there is nothing to decrypt, so the method returns before the
        // plain file is touched.
        if (!encryptF.exists()) {
            return false;
        } else {
            // Deleting and then recreating the file means the write below starts from a fresh file
            // rather than an older copy.
            if (orignalCompressedFile.exists()) {
                orignalCompressedFile.delete();
            }
            try {
                orignalCompressedFile.createNewFile();
            } catch (IOException e) {
                System.out.println("restore av keys failed!!");
                e.printStackTrace();

            }
            // The file text is decrypted by DecodeUtils into a Base64 string, which is decoded to
            // the raw keystore bytes before they are written out.
            String data = MTUtils.readStrFromFile(encryptF);
            String s = DecodeUtils.decryptData(data);
            System.out.println("data=" + s);
            byte[] orignalData = DecodeUtils.base64DecodeByte(s);
            MTUtils.writeHexFile(orignalData, orignalCompressedFile);
            System.out.println("restore av keys success");
            return true;
        }

    }


    public boolean deleteAvidlyKeystore() {
        File fi = new File(DirManager.getInstance().getAvidllyKeystorePath());
        if (fi.exists()) {
            boolean delete = fi.delete();
            System.out.println("delete av " + delete);
            return delete;
        } else {
            System.out.println("delete av keys success");
            return true;
        }
    }

    public boolean deleteAVTemp() {
        File fi = new File(DirManager.getInstance().getAvidllyKeystoreEncryptPath());
        if (fi.exists()) {
            return fi.delete();
        } else {
            return true;
        }
    }

    /**
     * 下载加密的 avidly keystore 内容，写入本地加密 keystore 文件
     */
    public boolean downLoadKeystore() {
        Api a = new Api();
        String responseData = a.requestAvidlyKeystore();
        Gson gson = new Gson();
        Data data = gson.fromJson(responseData, Data.class);
        // Three checks run before anything is written: the body must parse, its code field must be
        // the string "200", and its data field must be non-empty. Any failure returns false and
        // leaves the local file as it was.
        if (data == null) {
            return false;
        }
        if (!"200".equals(data.code)) {
            return false;
        }
        if (MTUtils.isEmpty(data.data)) {
            return false;
        }
        File fi = new File(DirManager.getInstance().getAvidllyKeystoreEncryptPath());
        if (!fi.exists()) {
            try {
                fi.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The data string is stored as received, still encrypted; decryption happens only in
        // restoreAvidlyKeystore.
        MTUtils.overriteContentToFile(fi, data.data);
        return true;

    }

    /**
     * Standalone entry point that only prints the raw API response, without parsing or saving it.
     */
    public static void main(String[] args) {
        Api a = new Api();
        String responseData = a.requestAvidlyKeystore();
        System.out.println("responseData=" + responseData);
    }

}
