/*
 * Runs on the UI thread after the user declines in the privacy dialog. If a callback is stored, it
 * answers with onNo.
 */
package app.privacy;

class PrivacyDialogNoRunnable implements Runnable {
    final PrivacyDialogListener owner;

    PrivacyDialogNoRunnable(PrivacyDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.manager.callback != null) {
            owner.manager.callback.onNo();
        }
    }
}
