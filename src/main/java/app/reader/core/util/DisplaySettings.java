package app.reader.core.util;

/**
 * The reading view's display defaults: the note colour that a reader starts with (the first one).
 */
public final class DisplaySettings {
    private DisplaySettings() {
    }

    /** The index of the note colour used until the reader picks one. */
    public static int getDefaultIndex() {
        return 0;
    }
}
