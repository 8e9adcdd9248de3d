package app.bookshelf.explorer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.reader.res.AppResources;

/**
 * Tells the signed-in user that a book sent over Wi-Fi is on the shelf; the runnable (if any) runs
 * once the prompt is closed.
 */
public class PromptDialog {
    private final Context context;

    public PromptDialog(Context context) {
        this.context = context;
    }

    /**
     * The OK button has no listener of its own, so it only closes the dialog. onDismiss runs from
     * the dismiss listener on every way of closing it.
     */
    public void show(final Runnable onDismiss) {
        new AlertDialog.Builder(context)
                .setMessage(AppResources.StringRes.bookshelf__wifi_transfer_view__book_added)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // onDismiss may be null, and then the prompt just closes.
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                })
                .show();
    }
}
