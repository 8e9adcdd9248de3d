package app.pdf.layout.page;

/**
 * A range of the document's text between two anchors.
 */
public abstract class Range extends Span {

    /**
     * A range whose end is not after its start holds no text.
     */
    public boolean isEmpty() {
        return isInverted();
    }
}
