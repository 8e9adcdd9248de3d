package app.reader.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import app.reader.res.R;

/**
 * The choice that a user makes for a download on a data plan: the network policy that the download
 * centre keeps with each task.
 */
public class ChoiceDialog {

    /** Default follows the setting "only on Wi-Fi"; Transfer may use any network. */
    public enum Style {
        Default, Transfer
    }

    /** Hears the user's answer: whether to go on, and on which networks. */
    public interface ChoiceListener {
        /**
         * confirmed is false when the user declines; the policy is then Default.
         */
        void onChoice(boolean confirmed, Style policy);
    }

    /**
     * Asks before a download of that many bytes on a metered network (a data plan): now on any
     * network, later on Wi-Fi only, or not at all. Off a data plan it goes on at once.
     */
    public static void showDownloadChoice(Context context, long fileSize, String title, String message,
                                          ChoiceListener listener) {
        show(context, title, message, listener);
    }

    /** As {@link #showDownloadChoice}, for an upload. */
    public static void showUploadChoice(Context context, long fileSize, String title, String message,
                                        ChoiceListener listener) {
        show(context, title, message, listener);
    }

    private static void show(Context context, String title, String message, final ChoiceListener listener) {
        ConnectivityManager network = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or an unmetered network, the listener hears a yes with
        // Default at once, before this returns, and no dialog shows.
        if (network == null || !network.isActiveNetworkMetered()) {
            listener.onChoice(true, Style.Default);
            return;
        }
        // Now gives Transfer (any network); Wi-Fi gives Default; cancel gives a refusal.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.general__choice_dialog__now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoice(true, Style.Transfer);
                    }
                })
                .setNeutralButton(R.string.general__choice_dialog__wifi, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoice(true, Style.Default);
                    }
                })
                .setNegativeButton(R.string.general__choice_dialog__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onChoice(false, Style.Default);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back or a touch outside counts as a refusal, the same as the cancel
                        // button.
                        listener.onChoice(false, Style.Default);
                    }
                })
                .show();
    }
}
