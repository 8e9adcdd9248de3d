package app.pdf.layout.page;

import android.graphics.drawable.Drawable;

/**
 * How a document's pages are shown: the background, the footer height and whether drawing is
 * suppressed or the background disabled.
 */
public class LayoutInfo {
    public Drawable drawable = null;
    public int backgroundColor = 0;
    public int footerHeight = 0;
    /** Pages made with this state draw nothing (used for handles that only extract text). */
    public boolean suppressed = false;
    /** No background bitmap is kept for the pages. */
    public boolean disabled = false;

    public LayoutInfo() {
    }

    public LayoutInfo(LayoutInfo other) {
        drawable = other.drawable;
        backgroundColor = other.backgroundColor;
        footerHeight = other.footerHeight;
        suppressed = other.suppressed;
        disabled = other.disabled;
    }

    public LayoutInfo copy() {
        return new LayoutInfo(this);
    }
}
