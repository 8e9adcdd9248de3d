package app.core.domain.util;

/**
 * Tells apart text written mostly in wide (CJK) characters, where each character carries a word,
 * from text of letters.
 */
public final class TextScript {

    private TextScript() {
    }

    /** Whether more than half of the text's characters (spaces left out) are wide. */
    public static boolean isWideScript(String text) {
        // Null counts as not wide.
        if (text == null) {
            return false;
        }
        int wide = 0;
        int counted = 0;
        // The text is walked by code point, so a Han character outside the BMP counts once, not
        // twice.
        for (int i = 0; i < text.length(); ) {
            final int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isWhitespace(c)) {
                continue;
            }
            ++counted;
            if (isWide(c)) {
                ++wide;
            }
        }
        // Wide characters must be more than half. Two wide and one letter gives 4 > 3, so true;
        // two and two gives 4 > 4, so false. Text that is empty or all spaces is false.
        return counted > 0 && wide * 2 > counted;
    }

    private static boolean isWide(int c) {
        final Character.UnicodeScript script = Character.UnicodeScript.of(c);
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || script == Character.UnicodeScript.HANGUL
                || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFFEF);
    }
}
