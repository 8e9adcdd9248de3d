/*
 * Runs on the UI thread after the user agrees. It reports the agreement for the session and marks
 * the feature host as agreed. Only then does it answer the stored callback with onOk.
 */
package app.privacy;

import app.reader.privacy.domain.feature.FormatHelper;

class PrivacyDialogOkRunnable implements Runnable {
    final PrivacyDialogListener owner;

    PrivacyDialogOkRunnable(PrivacyDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.reportPrivacyAgree(owner.sessionId);
        FormatHelper.getFeatureHost().markAgreed();
        if (owner.manager.callback != null) {
            owner.manager.callback.onOk();
        }
    }
}
