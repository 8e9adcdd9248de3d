package app.ebook.core.util;

import java.util.regex.Pattern;

/**
 * Text helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Whether the text matches any of the regular expressions. */
    public static boolean matches(String text, String... patterns) {
        for (String pattern : patterns) {
            // The whole text must match, not a part of it; no patterns gives false; the text must
            // not be null.
            if (Pattern.compile(pattern).matcher(text).matches()) {
                return true;
            }
        }
        return false;
    }
}
