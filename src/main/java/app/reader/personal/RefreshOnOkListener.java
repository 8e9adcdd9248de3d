package app.reader.personal;

import app.ui.host.ConfirmDialog;
import app.ui.host.ConfirmDialog.ConfirmDialogCallback;

class RefreshOnOkListener implements ConfirmDialogCallback {
    final PersonalPage page;

    RefreshOnOkListener(PersonalPage page) {
        this.page = page;
    }

    @Override
    public void onOk(ConfirmDialog dialog) {
        this.page.refreshAfterOk();
    }
}
