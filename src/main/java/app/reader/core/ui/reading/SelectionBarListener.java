package app.reader.core.ui.reading;

/** What the selection bar's buttons ask of the reader, for the text selected. */
public interface SelectionBarListener {
    void onDismiss();

    void onCorrect();

    void onShare();

    void onCopy();

    void onComment();

    void onAnnotation();

    void onDelete();

    /**
     * One callback per colour slot, 0 to 3, instead of an index.
     */
    void onColor0();

    void onColor1();

    void onColor2();

    void onColor3();
}
