package app.bookshelf.explorer;

import android.view.View;

import app.client.core.callback.ResultCallback;
import app.client.core.host.BasePage;
import app.book.model.AdCache;

class PullDownView$4 implements View.OnClickListener {
    final PullDownView pullDownView;

    PullDownView$4(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.navigator.showSignInPanel(new ResultCallback() {

            public void handleResult(BasePage basePage) {
                if (basePage instanceof SignInStatusController) {
                    AdCache.getInstance().refresh();
                }
            }

            @Override
            public void run(Object result) {
                handleResult((BasePage) result);
            }
        });
        this.pullDownView.reportSignIn();
    }
}
