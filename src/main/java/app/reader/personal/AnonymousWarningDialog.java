/*
 * A login warning dialog for anonymous use, with a login button and an underlined skip link, both
 * of which dismiss it. Login first starts an account query whose callbacks do nothing. Back
 * presses also dismiss, and the shown flag records a show.
 */
package app.reader.personal;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.core.ui.scroll.AdEventSource;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountManager.AccountManagerListener;
import app.reader.res.AppResources;

public class AnonymousWarningDialog extends AdEventSource {
    /**
     * Set to true in onShow and never reset here, so isShown reports whether the dialog has been
     * shown at least once, not whether it is visible now.
     */
    private boolean shown = false;

    public AnonymousWarningDialog(Context context) {
        super(context);
        setContentView(AppResources.LayoutIds.surfing__anonymous_warning_view);
        setDimAmount(0.0f);

        View loginButton = findViewById(AppResources.IdRes.surfing__anonymous_warning_view__login);
        TextView skipButton = (TextView) findViewById(AppResources.IdRes.surfing__anonymous_warning_view__skip);
        skipButton.getPaint().setUnderlineText(true);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The query result is ignored: both callbacks are empty, and the dialog dismisses
                // right after starting the query without waiting for it.
                AccountManager.getInstance().queryAccount(new AccountManagerListener() {
                    public void onQueryAccountOk(Account2 account) {
                    }

                    public void onQueryAccountError(Account2 account, String error) {
                    }
                });
                AnonymousWarningDialog.this.dismiss();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnonymousWarningDialog.this.dismiss();
            }
        });
    }

    public boolean isShown() {
        return this.shown;
    }

    @Override
    protected boolean onBack() {
        dismiss();
        // Returning true marks the back press as consumed once the dialog is dismissed.
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();
        this.shown = true;
    }
}
