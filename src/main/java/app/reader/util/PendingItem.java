/*
 * Computes a lowercase hexadecimal message digest of a string, two characters per digest byte from
 * toHex. It returns null when the algorithm named by Strings.decode is unavailable.
 */
package app.reader.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.reader.core.util.Strings;

@Deprecated
public class PendingItem {
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(Strings.decode(""));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        StringBuffer hexString = new StringBuffer();
        digest.update(s.getBytes(), 0, s.length());
        final byte[] hash = digest.digest();
        for (int i = 0; i < hash.length; i++) {
            hexString.append(toHex(hash[i]));
        }
        return hexString.toString();
    }

    private static String toHex(final byte buf) {
        // Rebuilds the unsigned value of the byte: -1 gives 127 + 128 = 255, written as ff. Values
        // below 16 get the prefix returned by Strings.decode.
        int i = (buf & 127) + (buf < 0 ? 128 : 0);
        return (i < 16 ? Strings.decode("") : "") + Integer.toHexString(i).toLowerCase();
    }
}
