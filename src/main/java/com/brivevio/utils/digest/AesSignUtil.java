/*
 * Encrypts UTF-8 text with AES to a Base64 string and reverses it. Each direction builds a fresh
 * Cipher from the shared key string through cipher.
 */
package com.brivevio.utils.digest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * AES 加解密（AES/ECB/PKCS5Padding，密文 Base64）
 */
public class AesSignUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrypt(String key, String data) throws Exception {
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decrypt(String key, String data) throws Exception {
        byte[] bytes = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(data));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key string's UTF-8 bytes are the raw AES key, so it must be 16, 24 or 32 bytes long;
        // a 5-byte key such as "short" makes init throw.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }
}
