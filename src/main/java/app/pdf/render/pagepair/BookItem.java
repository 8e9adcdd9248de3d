package app.pdf.render.pagepair;

import app.pdf.layout.page.PageSpan;

/**
 * Two pages shown side by side.
 */
public interface BookItem {
    /** The right-hand (second) page of the pair. */
    PageSpan getSecondRange();
}
