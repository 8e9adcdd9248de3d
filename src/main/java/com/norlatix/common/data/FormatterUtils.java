package com.norlatix.common.data;

import android.widget.EditText;

/** The input formatters by kind. */
public class FormatterUtils {

    public enum FormatterType {
        TYPE_NORMAL,
        TYPE_PHONE
    }

    /**
     * Any kind other than TYPE_PHONE, null included, gets the number formatter. Each call makes a
     * new formatter, so clean, isValid and setFormatter share no state.
     */
    public static Formatter getFormatter(FormatterType type) {
        return type == FormatterType.TYPE_PHONE ? new PhoneFormatter() : new CommonNumberFormatter();
    }

    /** The text without the kind's separators. */
    public static String clean(String text, FormatterType type) {
        return getFormatter(type).clean(text);
    }

    public static boolean isValid(String text, FormatterType type) {
        return getFormatter(type).isValid(text);
    }

    /** Formats the field's text by the kind as it is typed. */
    public static void setFormatter(EditText input, FormatterType type) {
        getFormatter(type).bindFormattingTextWatcher(input);
    }
}
