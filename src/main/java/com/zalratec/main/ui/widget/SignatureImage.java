package com.zalratec.main.ui.widget;

/** A signature as the profile sends it: the text, with the spaces at its ends cut off. */
public class SignatureImage {
    public final String text;

    private SignatureImage(String text) {
        this.text = text;
    }

    public static SignatureImage create(String signature) {
        // A null signature becomes empty text, so text is never null.
        return new SignatureImage(signature == null ? "" : signature.trim());
    }
}
