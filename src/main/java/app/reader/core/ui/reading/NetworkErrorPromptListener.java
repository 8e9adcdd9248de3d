/*
 * Answers a network error prompt. OK shows the offline dialog when the app is in offline mode and
 * a network error toast otherwise, while No and Cancel do nothing.
 */
package app.reader.core.ui.reading;

import app.api.book.AppConfig;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.AppResources;
import android.app.Dialog;
import app.reader.ui.widget.DialogListener;

class NetworkErrorPromptListener implements DialogListener {
    final BookReaderView.NetworkErrorHandler outer;

    NetworkErrorPromptListener(BookReaderView.NetworkErrorHandler r1) {
        this.outer = r1;
    }

    @Override
    public void onOk(Dialog dialog) {
        // Offline mode is read from AppConfig at the moment OK is pressed, not when the prompt was
        // shown.
        if (AppConfig.getInstance().isOffline()) {
            new OfflineDialog(this.outer.outer.getContext()).show();
        } else {
            ToastUtil.makeText(this.outer.outer.getContext(), AppResources.StringRes.general__shared__network_error, 0).show();
        }
    }

    @Override
    public void onNo(Dialog dialog) {
    }

    @Override
    public void onCancel(Dialog dialog) {
    }
}
