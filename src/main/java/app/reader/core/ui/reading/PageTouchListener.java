/*
 * Callbacks for scroll deltas and for a selected span range, each carrying the PdfPageView it came
 * from.
 */
package app.reader.core.ui.reading;

import app.pdf.layout.page.PageSpan;

public interface PageTouchListener {
    void onPageScrolled(PdfPageView readerView, int deltaX, int deltaY);

    void onRangeSelected(PdfPageView readerView, PageSpan startSpan, PageSpan endSpan);
}
