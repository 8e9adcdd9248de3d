package app.pdf.layout.page;

import android.graphics.drawable.Drawable;

/**
 * How a document's pages are shown: the background, the footer height and whether drawing is
 * suppressed or the background disabled, the header and footer text and the content colours.
 */
public class LayoutInfo {
    public Drawable drawable = null;
    public int backgroundColor = 0;
    public int footerHeight = 0;
    /** Pages made with this state draw nothing (used for handles that only extract text). */
    public boolean suppressed = false;
    /** No background bitmap is kept for the pages. */
    public boolean disabled = false;
    /** The page tiles keep an alpha channel. */
    public boolean transparent = false;
    /** Pages that show a view of their own get a white background. */
    public boolean blankBackground = false;
    /** The header and footer text: its size, whether the chapter title and the book title are shown,
     * whether the page number goes right, and whether text is converted to traditional Chinese. */
    public int textSize = 0;
    public boolean showTitle = false;
    public boolean showPageText = false;
    public boolean alignRight = false;
    public boolean convertToTraditional = false;
    /** How a page's content is drawn: the night colour and when it is used, and the text colour
     * (0 keeps the book's own). */
    public int nightColor = 0;
    public boolean optimizeForNight = false;
    public boolean optimizeForDarkBackground = false;
    public int textColor = 0;

    public LayoutInfo() {
    }

    /**
     * Copies field by field, so the Drawable is shared by both states, not duplicated. A field
     * added to the class must be copied here too, or copies drop it.
     */
    public LayoutInfo(LayoutInfo other) {
        drawable = other.drawable;
        backgroundColor = other.backgroundColor;
        footerHeight = other.footerHeight;
        suppressed = other.suppressed;
        disabled = other.disabled;
        transparent = other.transparent;
        blankBackground = other.blankBackground;
        textSize = other.textSize;
        showTitle = other.showTitle;
        showPageText = other.showPageText;
        alignRight = other.alignRight;
        convertToTraditional = other.convertToTraditional;
        nightColor = other.nightColor;
        optimizeForNight = other.optimizeForNight;
        optimizeForDarkBackground = other.optimizeForDarkBackground;
        textColor = other.textColor;
    }

    /**
     * The same as the copy constructor: the Drawable is shared.
     */
    public LayoutInfo copy() {
        return new LayoutInfo(this);
    }
}
