/*
 * Runs on the UI thread after a privacy dialog is cancelled. It answers the stored callback with
 * onNo, exactly as a decline does.
 */
package app.privacy;

class PrivacyDialogCancelRunnable implements Runnable {
    final PrivacyDialogListener owner;

    PrivacyDialogCancelRunnable(PrivacyDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.manager.callback != null) {
            owner.manager.callback.onNo();
        }
    }
}
