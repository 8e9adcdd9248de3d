/*
 * A confirm-dialog listener for a pending navigation. Either choice removes a stored preference
 * entry, and confirming also navigates to the target through the ReaderFeature obtained from
 * FeatureHost.
 */
package app.reader.personal;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.login.core.AppHolder;
import app.core.dialog.ConfirmDialog;
import app.core.dialog.ConfirmDialog.FlowTaskListener;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import framework.page.FeatureHost;

class PendingNavigationListener implements FlowTaskListener {
    final PersonalPage page;

    final String target;

    PendingNavigationListener(PersonalPage page, String target) {
        this.page = page;
        this.target = target;
    }

    /**
     * The key comes from Strings.getPrefKey. apply writes to disk asynchronously, but the
     * in-memory preferences reflect the removal at once.
     */
    private void clearPendingFlag() {
        SharedPreferences.Editor editor = AppHolder.getInstance().getPrefs().edit();
        editor.remove(Strings.getPrefKey(""));
        editor.apply();
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        clearPendingFlag();
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        clearPendingFlag();
        // TextUtils.isEmpty treats null as empty, so a null or zero-length target clears the entry
        // without navigating.
        if (!TextUtils.isEmpty(this.target))
            FeatureHost.getInstance(this.page.getContext()).queryFeature(ReaderFeature.class).navigate(this.target, null, true, null);
    }
}
