package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * The blank of a page whose chapter is held back (a discounted book's page not yet given): an
 * image in the page's bounds, tinted with the page's text colour.
 */
public class ImageTarget extends ImageView {
    public ImageTarget(Context context) {
        super(context);
        // CENTER_INSIDE scales the image down to fit the page's bounds but never up.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setTint(int color) {
        // SRC_IN keeps the image's shape from its alpha and paints it wholly in the text colour.
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
