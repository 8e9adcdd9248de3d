/*
 * Provides one static method per name, and each returns the reference it is given without change,
 * null included. No method reads or alters the text. A result is therefore the very same object as
 * the argument, so identity and equality with the input both hold.
 */
package app.reader.core.util;

/**
 * The hidden-string helper that every part of the app calls, under whichever of its names: each
 * method gives back the text that it is given.
 */
public final class Strings {
    /**
     * No instances; the methods are only called statically.
     */
    private Strings() {
    }

    public static String altText(String text) {
        return text;
    }

    public static String colorValue(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }

    public static String decodeAlt(String text) {
        return text;
    }

    public static String decodeAlternate(String text) {
        return text;
    }

    public static String decodeField(String text) {
        return text;
    }

    public static String decodeFormat(String text) {
        return text;
    }

    public static String decodeKey(String text) {
        return text;
    }

    public static String decodeMarker(String text) {
        return text;
    }

    public static String decodePattern(String text) {
        return text;
    }

    public static String decodeRegex(String text) {
        return text;
    }

    public static String decodeSecond(String text) {
        return text;
    }

    public static String decodeSeparator(String text) {
        return text;
    }

    public static String decodeSignPart(String text) {
        return text;
    }

    public static String decodeString(String text) {
        return text;
    }

    public static String decodeText(String text) {
        return text;
    }

    public static String decrypt(String text) {
        return text;
    }

    public static String decryptPattern(String text) {
        return text;
    }

    public static String delimiter(String text) {
        return text;
    }

    public static String fromEncoded(String text) {
        return text;
    }

    public static String fromPlain(String text) {
        return text;
    }

    public static String get(String text) {
        return text;
    }

    public static String getFormat(String text) {
        return text;
    }

    public static String getPattern(String text) {
        return text;
    }

    public static String getPrefKey(String text) {
        return text;
    }

    public static String getPromptText(String text) {
        return text;
    }

    public static String getString(String text) {
        return text;
    }

    public static String getText(String text) {
        return text;
    }

    public static String lookup(String text) {
        return text;
    }

    /**
     * Returns its argument as it is, like every other method here.
     */
    public static String nullToEmpty(String text) {
        return text;
    }

    public static String of(String text) {
        return text;
    }

    public static String orDefault(String text) {
        return text;
    }

    public static String resolve(String text) {
        return text;
    }

    public static String restore(String text) {
        return text;
    }

    public static String text(String text) {
        return text;
    }

    public static String toDbPrefix(String text) {
        return text;
    }

    public static String toText(String text) {
        return text;
    }

    public static String translate(String text) {
        return text;
    }

    public static String unpack(String text) {
        return text;
    }

    public static String unpackAlt(String text) {
        return text;
    }

    public static String unscramble(String text) {
        return text;
    }

    public static String value(String text) {
        return text;
    }
}
