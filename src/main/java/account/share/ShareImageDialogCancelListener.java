package account.share;

import app.core.ui.scroll.AdEventSource;

/**
 * Cancels the preview dialog's progress. It does nothing if the client reports the share finished.
 * Otherwise it clears dismissed, re-enables sending and notifies the client of the cancel.
 */
class ShareImageDialogCancelListener implements AdEventSource.OnCancelListener {
    final ShareImageDialog dialog;

    ShareImageDialogCancelListener(ShareImageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(AdEventSource dialog) {
        if (this.dialog.sinaClient.isShareFinish()) {
            return;
        }
        this.dialog.dismissed = false;
        this.dialog.sendButton.setEnabled(true);
        this.dialog.sinaClient.updateShareCancel();
    }
}
