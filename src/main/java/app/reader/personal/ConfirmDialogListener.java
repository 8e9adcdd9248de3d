/*
 * A privacy dialog callback: confirming calls the page's runWithPrivacyMode with mode 3 and the
 * two stored runnables, while declining does nothing.
 */
package app.reader.personal;

import app.privacy.PrivacyManager2.PrivacyCallback;

class ConfirmDialogListener implements PrivacyCallback {
    final PersonalPage page;

    final Runnable first;

    final Runnable second;

    ConfirmDialogListener(PersonalPage page, Runnable first, Runnable second) {
        this.page = page;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onNo() {}

    @Override
    public void onOk() {
        this.page.runWithPrivacyMode(3, this.first, this.second);
    }
}
