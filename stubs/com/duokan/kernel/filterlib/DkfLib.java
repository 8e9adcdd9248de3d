package com.duokan.kernel.filterlib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the native engine's filter library; its MD5 call is done with the platform's
 * digest.
 */
public class DkfLib {

    public static byte[] md5Encode(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return new byte[0];
        }
    }
}
