package app.pdf.render.pagepair;

import app.pdf.layout.page.PageSpan;

/**
 * A page of a plain-text book, or a pair of pages, as an anchor: found by the layout thread,
 * after which its first and last character are known.
 */
public abstract class MarketUrls extends PageSpan {

    /** The first character of the page; waits until the page is laid out, null if it never is. */
    public abstract Offset getStartPosition();

    /** The character after the page's last; waits like {@link #getStartPosition()}. */
    public abstract Offset getEndPosition();
}
