package app.pdf.layout.page;

import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The options that a PDF document is laid out under: the page size, whether the pages keep their
 * fixed layout or the text is reflowed, the text scale (negative keeps the book's own style) and
 * the fonts by name. Two layouts with equal options are the same layout.
 */
public class CacheKey extends PageDescriptor {

    public boolean fixedLayout = true;
    public int pageWidth = 0;
    public int pageHeight = 0;
    public double textScale = 1.0;
    public HashMap<String, String> fonts = new HashMap<>();
    /** The margins cut off the fixed pages, as parts of the page's width and height; page i uses
     * crops[i % crops.length], none when empty. */
    public RectF[] crops = new RectF[0];

    public CacheKey() {
    }

    public CacheKey(CacheKey other) {
        super(other);
        fixedLayout = other.fixedLayout;
        pageWidth = other.pageWidth;
        pageHeight = other.pageHeight;
        textScale = other.textScale;
        // The copy gets its own map and array, but clone is shallow, so the RectF elements are
        // shared.
        fonts = new HashMap<>(other.fonts);
        crops = other.crops.clone();
    }

    public CacheKey(org.json.JSONObject state) throws org.json.JSONException {
        super(state);
    }

    /** The options that {@link #toString()} wrote, or null for text that is not such. */
    public static CacheKey fromString(String text) {
        // Any exception while parsing gives null, not a throw.
        try {
            return new CacheKey(new org.json.JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        CacheKey other = (CacheKey) o;
        return fixedLayout == other.fixedLayout
                && pageWidth == other.pageWidth
                && pageHeight == other.pageHeight
                && Double.compare(textScale, other.textScale) == 0
                && fonts.equals(other.fonts)
                && Arrays.equals(crops, other.crops);
    }

    @Override
    public int hashCode() {
        // The hash leaves out textScale and crops, which keeps it consistent with equals.
        return ((Boolean.hashCode(fixedLayout) * 31 + pageWidth) * 31 + pageHeight) * 31 + fonts.hashCode();
    }
}
