/*
 * Handles a tap on the event arrow: it reloads the bookshelf, queries the account and shows any
 * query error as a toast, then logs the sign-in tracking events.
 */
package app.bookshelf.explorer;

import android.view.View;

class EventArrowClickListener implements View.OnClickListener {
    final PullDownView pullDownView;

    EventArrowClickListener(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.listenAccountErrors();
        this.pullDownView.reportSignIn();
    }
}
