package app.pdf.layout.page;

/**
 * A page of a chapter that a document lays out (a serial's chapter page): what a reader asks of
 * the page to find its index, whether it can be drawn, and its state view.
 */
public interface PageCapabilities {
    /** The page is laid out (its span is known). */
    boolean isStart();

    /** The page is not its chapter's last. */
    boolean isNotEnd();

    /** The page ends its chapter. */
    boolean isEnd();
}
