package com.norlatix.common.data;

/** The input formatters by kind. */
public class FormatterUtils {

    public enum FormatterType {
        TYPE_NORMAL,
        TYPE_PHONE
    }

    public static Formatter getFormatter(FormatterType type) {
        return type == FormatterType.TYPE_PHONE ? new PhoneFormatter() : new CommonNumberFormatter();
    }
}
