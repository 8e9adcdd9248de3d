package com.alipay.android.client;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the payment SDK's AES helper, which no registry serves: AES/CBC with PKCS5 padding
 * over the UTF-8 bytes of the content, key and iv; a key or iv of the wrong length throws.
 */
public final class Aes {
    private Aes() {
    }

    public static byte[] encrypt(String content, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }
}
