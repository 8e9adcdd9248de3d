package app.pdf.layout.page;

/**
 * Keeps the page index of a PDF document's layout between openings: the document asks for a
 * saved index before laying its pages out and hands the finished one back.
 */
public interface PendingItem {

    /**
     * The saved index for the options (for each chapter, where its pages start), or null.
     */
    long[][] loadLayout(PdfContainer.Document document, CacheKey options);

    /**
     * The pages have the same shape as what loadLayout gives back: for each chapter, where its
     * pages start.
     */
    void saveLayout(PdfContainer.Document document, CacheKey options, long[][] pages);
}
