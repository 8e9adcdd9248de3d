package app.privacy.common.util.http;

import android.text.TextUtils;

import org.apache.http.HttpResponse;

/**
 * Checks and mends the locations that servers redirect to.
 */
class RedirectUtils {
    private static final String UNSAFE = " \"<>\\^`{|}";

    /** Whether a resolved location cannot be followed: empty or not a web address. */
    static boolean isInvalidLocation(String location) {
        if (TextUtils.isEmpty(location)) {
            return true;
        }
        String lower = location.toLowerCase();
        return !lower.startsWith("http://") && !lower.startsWith("https://");
    }

    /** The raw location header with the characters that a URI cannot hold escaped. */
    static String resolveLocation(HttpResponse response, String location) {
        StringBuilder builder = new StringBuilder();
        for (char c : location.trim().toCharArray()) {
            // Controls, DEL and anything above '~', plus the characters in UNSAFE, are escaped
            // byte by byte in UTF-8. A space becomes "%20" and 'é' becomes "%C3%A9".
            if (c < 0x20 || c > 0x7e || UNSAFE.indexOf(c) >= 0) {
                for (byte b : String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    // The mask keeps bytes of 0x80 and above as two hex digits instead of a
                    // negative number.
                    builder.append('%').append(String.format("%02X", b & 0xff));
                }
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
