package app.reader.ui.widget;

/**
 * The steps that a cover loader tries in order: the store's cover, the cover kept on the device, one
 * drawn from the book, then the default.
 */
public final class CoverTypes {
    private CoverTypes() {
    }

    /**
     * Listed in the order the steps are tried; NONE stands before the first step.
     */
    public enum CoverStep {
        NONE,
        ONLINE_COVER,
        COVER,
        BOOK,
        DEFAULT
    }
}
