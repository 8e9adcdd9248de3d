package app.reader.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.core.ui.scroll.AdEventSource;

/** A dialog at the bottom of the screen over a frame that its subclasses fill (their content view). */
public class PopupDialog extends AdEventSource {
    public PopupDialog(Context context) {
        super(context);
        // An empty frame serves as the content view until a subclass fills it.
        setContentView(new FrameLayout(context));
        setGravity(Gravity.BOTTOM);
    }
}
