package app.core.ui.scroll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's dialog: it tells its own listeners, with itself, when it closes.
 */
public class AdEventSource extends Dialog {
    public interface OnDismissListener {
        void onDismiss(AdEventSource source);
    }

    public AdEventSource(Context context) {
        super(context);
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        super.setOnDismissListener(listener == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(AdEventSource.this);
            }
        });
    }
}
