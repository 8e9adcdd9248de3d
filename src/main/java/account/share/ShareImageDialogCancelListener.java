package account.share;

import app.books.core.page.PageDialog;

class ShareImageDialogCancelListener implements PageDialog.OnCancelListener {
    final ShareImageDialog dialog;

    ShareImageDialogCancelListener(ShareImageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(PageDialog dialog) {
        if (this.dialog.sinaClient.isShareFinish()) {
            return;
        }
        this.dialog.dismissed = false;
        this.dialog.sendButton.setEnabled(true);
        this.dialog.sinaClient.updateShareCancel();
    }
}
