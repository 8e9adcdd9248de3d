package app.pdf.render.pagepair;

import android.graphics.Rect;

import java.util.HashMap;

import app.pdf.layout.page.PageDescriptor;

/**
 * The typesetting options of a plain-text book: page size and padding, font size, spacing and
 * the fonts by name. Two option sets that are equal lay the book out into the same pages, so the
 * page breaks found under one can be kept for the other.
 */
public class ProgressModelImpl extends PageDescriptor {
    /** The fonts to register, by name to file uri; these are the descriptor's attributes. */
    public final HashMap<String, String> fonts = attributes;
    /**
     * Compared in equals with the spacing fields below, since each one moves the page breaks.
     */
    public int fontSize = 0;
    /** Below zero: the book's own line and paragraph spacing. */
    public double lineGap = -1.0;
    public double paraSpacing = 0.0;
    public double firstLineIndent = 0.0;
    public boolean bleed = false;

    public ProgressModelImpl() {
    }

    public ProgressModelImpl(ProgressModelImpl other) {
        // The descriptor's own fields are left to the parent's copy; only the typesetting ones are
        // copied here.
        super(other);
        fontSize = other.fontSize;
        lineGap = other.lineGap;
        paraSpacing = other.paraSpacing;
        firstLineIndent = other.firstLineIndent;
        bleed = other.bleed;
    }

    /** The page options that {@link #toString} wrote (the typesetting ones at their defaults), or null where the text holds none. */
    public static ProgressModelImpl fromString(String text) {
        try {
            PageDescriptor page = new PageDescriptor(new org.json.JSONObject(text));
            ProgressModelImpl options = new ProgressModelImpl();
            options.width = page.width;
            options.height = page.height;
            options.padding = page.padding;
            options.offset = page.offset;
            options.visible = page.visible;
            options.rotation = page.rotation;
            options.x = page.x;
            options.y = page.y;
            options.zoom = page.zoom;
            // fonts is this same map, so the fonts come across with the attributes.
            options.attributes.putAll(page.attributes);
            return options;
        } catch (Exception e) {
            return null;
        }
    }

    public Rect getPadding() {
        return padding;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        final ProgressModelImpl other = (ProgressModelImpl) o;
        // Double.compare makes NaN equal NaN and tells 0.0 from -0.0, where == would not.
        return fontSize == other.fontSize
                && Double.compare(lineGap, other.lineGap) == 0
                && Double.compare(paraSpacing, other.paraSpacing) == 0
                && Double.compare(firstLineIndent, other.firstLineIndent) == 0
                && bleed == other.bleed;
    }
}
