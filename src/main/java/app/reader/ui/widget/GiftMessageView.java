package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A message of several lines (a gift's words, a change log's entry).
 */
public class GiftMessageView extends TextView {
    /**
     * Only the layout-inflation constructor; it adds nothing to TextView.
     */
    public GiftMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
