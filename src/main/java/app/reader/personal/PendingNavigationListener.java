package app.reader.personal;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.login.core.AppHolder;
import app.privacy.NavigationFeature;
import app.reader.util.Strings;
import app.ui.host.ActionDialog;
import app.ui.host.ActionDialog.FlowTaskListener;
import app.ui.host.FeatureHost;

class PendingNavigationListener implements FlowTaskListener {
    final PersonalPage page;

    final String target;

    PendingNavigationListener(PersonalPage page, String target) {
        this.page = page;
        this.target = target;
    }

    private void clearPendingFlag() {
        SharedPreferences.Editor editor = AppHolder.getInstance().getPrefs().edit();
        editor.remove(Strings.getPrefKey(""));
        editor.apply();
    }

    @Override
    public void onCancelled(ActionDialog dialog) {
        clearPendingFlag();
    }

    @Override
    public void onFinished(ActionDialog dialog) {
        clearPendingFlag();
        if (!TextUtils.isEmpty(this.target))
            FeatureHost.getInstance(this.page.getContext()).queryFeature(NavigationFeature.class).navigate(this.target, null, true, null);
    }
}
