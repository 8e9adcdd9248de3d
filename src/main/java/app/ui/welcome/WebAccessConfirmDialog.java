/*
 * Confirmation dialog that back and outside touches cannot close. The positive button sets the
 * web-access flag and records privacy agreement; the negative button finishes the hosting
 * activity.
 */
package app.ui.welcome;

import android.app.Activity;
import android.content.Context;

import com.duokan.reader.DkApp;

import app.privacy.PrivacyManager2;
import app.reader.ui.widget.ActionDialog;
import app.reader.res.AppResources;

/**
 * A dialog that asks the user to confirm web access.
 */
public final class WebAccessConfirmDialog extends ActionDialog {

    public WebAccessConfirmDialog(Context context, CharSequence prompt) {
        super(context);
        setTitle(AppResources.StringRes.welcome__web_access_view__title);
        setMessage(prompt);
        setNegativeText(AppResources.StringRes.welcome__web_access_view__cancel);
        setPositiveText(AppResources.StringRes.welcome__web_access_view__ok);
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
    }

    /**
     * The app-level web-access flag is set before agreement is recorded in PrivacyManager2.
     */
    @Override
    protected void onAgree() {
        DkApp.get().setWebAccessConfirmed(true);
        PrivacyManager2.getInstance().agree();
    }

    @Override
    public void onDecline() {
        // Finishing the activity also closes the screen behind this dialog, so declining leaves
        // that screen.
        Activity activity = getActivity();
        activity.finish();
    }
}
