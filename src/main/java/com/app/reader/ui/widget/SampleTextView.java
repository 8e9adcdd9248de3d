package com.app.reader.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A passage quoted from a book: up to three lines, cut with an ellipsis. */
public class SampleTextView extends TextView {
    public SampleTextView(Context context) {
        this(context, null);
    }

    public SampleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so these override maxLines or ellipsize that come from XML attributes.
        setMaxLines(3);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
