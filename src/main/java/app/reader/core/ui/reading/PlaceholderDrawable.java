package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/**
 * What a page shows until its content is there: the page's plain background colour.
 */
class PlaceholderDrawable extends ColorDrawable {
    PlaceholderDrawable(Context context) {
        // A fixed colour, not taken from the reader's theme.
        super(0xfff5f0e6);
    }
}
