package com.bookreader.reader.ui.general;

/** A nick name as it is kept: without spaces around it, and inner runs of spaces as one. */
public final class NicknameFormatter {
    private NicknameFormatter() {
    }

    public static String format(String nickname) {
        // Null gives ""; otherwise the ends are trimmed and each whitespace run becomes one space,
        // so "  Ann \t Lee " becomes "Ann Lee".
        return nickname == null ? "" : nickname.trim().replaceAll("\\s+", " ");
    }
}
