/*
 * A TextView fixed to a single line at construction, for short labels laid out in XML.
 */
package app.main.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line label. */
public class LabelView extends TextView {
    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
    }
}
