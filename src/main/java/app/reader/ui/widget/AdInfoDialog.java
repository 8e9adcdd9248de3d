/*
 * Shows a message in a white, padded text view without a title bar. The dialog is placed and
 * dimmed by the style's gravity and dim amount, and a tap on the text dismisses it.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.core.ui.scroll.AdEventSource;
import app.reader.core.ui.reading.AdDialogStyle;

/**
 * Shows an ad's text in a dialog placed as the style says; a tap on the text closes it.
 */
public class AdInfoDialog extends AdEventSource {
    private final TextView messageView;

    public AdInfoDialog(Context context, AdDialogStyle style) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageView = new TextView(context);
        messageView.setBackgroundColor(Color.WHITE);
        messageView.setTextColor(Color.BLACK);
        // Converts 16 dp to pixels; at density 2.0 this gives 32, and the cast drops any fraction.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setOnClickListener(v -> dismiss());
        setContentView(messageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        // When there is no window, the style's gravity and dim aren't applied.
        if (window != null) {
            window.setGravity(style.gravity);
            window.setDimAmount(style.dimAmount);
        }
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
