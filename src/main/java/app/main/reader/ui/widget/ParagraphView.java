package app.main.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A paragraph of text over several lines. */
public class ParagraphView extends TextView {
    /**
     * Keeps TextView's default, so the text wraps over as many lines as it needs.
     */
    public ParagraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
