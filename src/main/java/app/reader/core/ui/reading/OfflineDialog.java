package app.reader.core.ui.reading;

import android.content.Context;

import com.duokan.reader.DkApp;

import app.reader.res.AppResources;
import app.reader.ui.widget.ActionDialog;

/**
 * Offline mode (the user has not allowed the app the web): asks to allow it, as the welcome's web
 * access prompt does; Cancel leaves the app offline.
 */
class OfflineDialog extends ActionDialog {
    OfflineDialog(Context context) {
        super(context);
        setTitle(AppResources.StringRes.welcome__web_access_view__title);
        setMessage(AppResources.StringRes.welcome__web_access_view__cta_prompt);
        setPositiveText(AppResources.StringRes.welcome__web_access_view__ok);
        setNegativeText(AppResources.StringRes.general__shared__cancel);
    }

    @Override
    protected void onAgree() {
        // Web access is confirmed for the whole app, not only for this reader. Cancel changes
        // nothing.
        DkApp.get().setWebAccessConfirmed(true);
    }
}
