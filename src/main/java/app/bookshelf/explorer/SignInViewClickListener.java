/*
 * Handles a tap on the sign-in view: it reloads the bookshelf, opens the sign-in panel with no
 * result callback, then logs the sign-in tracking events.
 */
package app.bookshelf.explorer;

import android.view.View;

class SignInViewClickListener implements View.OnClickListener {
    final PullDownView pullDownView;

    SignInViewClickListener(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.navigator.showSignInPanel(null);
        this.pullDownView.reportSignIn();
    }
}
