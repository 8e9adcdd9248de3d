package app.reader.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;
import app.reader.res.AppResources;

/**
 * A dialog that tells the user to wait: a spinning wheel beside a message.
 */
public class ProgressDialog2 extends AdEventSource {
    private final TextView messageView;
    private final ProgressBar wheel;

    public ProgressDialog2(Context context) {
        super(context);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // 20dp around the content, and the same gap between the wheel and the message.
        int padding = DisplayUtils.dp(context, 20);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.general__loading_view__page));
        wheel = new ProgressBar(context);
        root.addView(wheel);
        messageView = new TextView(context);
        // Left padding only: the gap after the wheel.
        messageView.setPadding(padding, 0, 0, 0);
        root.addView(messageView);
        setContentView(root);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    /** Whether the wheel spins without end rather than showing how far the work is. */
    public void setIndeterminate(boolean indeterminate) {
        wheel.setIndeterminate(indeterminate);
    }

    /** Makes the dialog: a title, a message, whether it spins without end, whether back closes it. */
    public static ProgressDialog2 create(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog2 dialog = new ProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // When false, the back key does not close it.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Made as create makes it, then shown at once; the caller dismisses it.
     */
    public static ProgressDialog2 show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        ProgressDialog2 dialog = create(context, title, message, indeterminate, cancelable);
        dialog.show();
        return dialog;
    }
}
