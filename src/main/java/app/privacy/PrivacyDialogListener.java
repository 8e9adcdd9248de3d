/*
 * Passes privacy dialog events on to PrivacyManager2. Each answer is posted to the UI thread
 * through a runnable. Dismissal clears the manager's dialog so that another one can be shown.
 * Showing the dialog notifies the show listeners and reports a foreground event tagged with this
 * session id.
 */
package app.privacy;

import app.ui.welcome.DialogListener;
import app.reader.common.util.UiThread;

class PrivacyDialogListener implements DialogListener {
    final PrivacyManager2 manager;
    final String sessionId;

    PrivacyDialogListener(PrivacyManager2 manager, String sessionId) {
        this.manager = manager;
        this.sessionId = sessionId;
    }

    @Override
    public void onCancel () {
        UiThread.post(new PrivacyDialogCancelRunnable(this));
    }

    @Override
    public void onDismiss() {
        manager.dialog = null;
    }

    @Override
    public void onNo() {
        UiThread.post(new PrivacyDialogNoRunnable(this));
    }

    @Override
    public void onOk() {
        UiThread.post(new PrivacyDialogOkRunnable(this));
    }

    @Override
    public void onShow() {
        manager.notifyDialogShow();
        manager.reportForeground(sessionId);
    }
}
