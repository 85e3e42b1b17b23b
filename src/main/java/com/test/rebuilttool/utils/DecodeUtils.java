/*
 * Decodes Base64 text and decrypts it with AES in ECB mode under a fixed key, returning the UTF-8
 * plaintext or an empty string on failure.
 */
package com.test.rebuilttool.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DecodeUtils {
    /**
     * 与服务端约定的 AES 密钥
     */
    private static final String KEY = "RebuiltTool@2022";

    /**
     * @param data Base64 编码的 AES 密文
     * @return 明文，失败时为 ""
     */
    public static String decryptData(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must be 16, 24 or 32 long or init throws; a wrong key or
            // corrupt data surfaces as a padding error, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(base64DecodeByte(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static byte[] base64DecodeByte(String data) {
        // The MIME decoder accepts line-wrapped input and skips characters outside the Base64
        // alphabet.
        return Base64.getMimeDecoder().decode(data);
    }
}
