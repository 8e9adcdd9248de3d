/*
 * Saves and returns tables of contents per book model and page breaks per model and layout info,
 * the breaks held as a two-level int array.
 */
package app.pdf.render.pagepair;

public interface TxtBookStore {
    void setPageBreaks(final BookProgressModel parent, final ProgressModelImpl info, final int[][] breaks);

    void setToc(final BookProgressModel parent, final TocEntry[] toc);

    TocEntry[] getToc(final BookProgressModel parent);

    int[][] getPageBreaks(final BookProgressModel parent, final ProgressModelImpl info);
}
