package app.reader.core.ui.store;

import android.text.TextUtils;
import android.widget.Toast;

import com.duokan.reader.DkApp;

import app.reader.ui.widget.ToastUtil;

/**
 * Tells the user of a store error in a short notice (nothing for an empty message).
 */
public final class ErrorToast {
    private ErrorToast() {
    }

    public static void show(String message) {
        // A null or empty message shows nothing. The application context lets this run without an
        // activity.
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.makeText(DkApp.get(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
