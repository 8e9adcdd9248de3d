/*
 * Handles a tap on the sign-in button. It reloads the bookshelf, opens the sign-in panel with a
 * callback that refreshes SignInManager when the returned page is a SignInStatusController, and
 * logs the sign-in tracking events.
 */
package app.bookshelf.explorer;

import android.view.View;

import app.pdf.core.callback.ResultCallback;
import framework.page.BasePage;
import app.book.model.SignInManager;

class SignInButtonClickListener implements View.OnClickListener {
    final PullDownView pullDownView;

    SignInButtonClickListener(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.navigator.showSignInPanel(new ResultCallback() {

            public void handleResult(BasePage basePage) {
                if (basePage instanceof SignInStatusController) {
                    SignInManager.getInstance().refresh();
                }
            }

            @Override
            public void run(Object result) {
                // A null result fails the instanceof check and skips the refresh.
                handleResult((BasePage) result);
            }
        });
        // Runs once showSignInPanel returns, whether or not the callback has fired yet.
        this.pullDownView.reportSignIn();
    }
}
