package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button that is just its text: a clickable TextView with no frame of its own.
 */
public class TextButton extends TextView {
    public TextButton(Context context) {
        this(context, null);
    }

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable and focusable, so it takes taps and keyboard focus as a button does.
        setClickable(true);
        setFocusable(true);
    }
}
