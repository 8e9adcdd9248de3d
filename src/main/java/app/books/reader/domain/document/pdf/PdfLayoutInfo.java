package app.books.reader.domain.document.pdf;

import android.graphics.RectF;

import app.pdf.layout.page.LayoutInfo;

/**
 * How the pages of a PDF book look: the layout info with the part of each page that is shown
 * (null: the whole page, as a book of fixed layout keeps it).
 */
public class PdfLayoutInfo extends LayoutInfo {
    /**
     * Public and mutable; it stays null, meaning the whole page, unless a caller sets it.
     */
    public RectF bounds = null;
}
