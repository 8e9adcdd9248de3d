package app.pdf.layout.page;

/**
 * Where a document's content comes from: the uri of its file.
 */
public abstract class BookContext {
    /**
     * Starts non-null, so readers need no null check before an opener sets it.
     */
    public String uri = "";
}
