package com.xiaomi.payment.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.xiaomi.payment.platform.R;

/** The warning shown where the user has not agreed to the payment privacy terms. */
public class MibiPrivacyUtils {

    public interface PrivacyCallBack {
        void onCallBack();
    }

    /** Shows the warning; closing it, by its button or by back, calls the callback. */
    public static void showPrivacyWarningDialog(Activity activity, final PrivacyCallBack callBack) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mibi_privacy_warning_title)
                .setMessage(R.string.mibi_privacy_warning_message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The OK button has no listener of its own, so dismissal is the only place
                        // the callback runs: once for each dialog shown.
                        callBack.onCallBack();
                    }
                })
                .show();
    }
}
