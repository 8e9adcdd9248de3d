package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** The label of an indicator (a callout's number on its mark). */
public class IndicatorTextView extends TextView {
    /**
     * Only the layout-inflation constructor; it adds nothing to TextView.
     */
    public IndicatorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
