/*
 * A dialog listener that refreshes the personal page through refreshAfterOk only when OK is
 * chosen. No and Cancel leave the page unchanged.
 */
package app.reader.personal;

import android.app.Dialog;

import app.reader.ui.widget.DialogListener;

class RefreshOnOkListener implements DialogListener {
    final PersonalPage page;

    RefreshOnOkListener(PersonalPage page) {
        this.page = page;
    }

    @Override
    public void onOk(Dialog dialog) {
        this.page.refreshAfterOk();
    }

    @Override
    public void onNo(Dialog dialog) {
    }

    @Override
    public void onCancel(Dialog dialog) {
    }
}
