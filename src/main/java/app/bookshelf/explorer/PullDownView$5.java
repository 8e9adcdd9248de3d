package app.bookshelf.explorer;

import android.view.View;

class PullDownView$5 implements View.OnClickListener {
    final PullDownView pullDownView;

    PullDownView$5(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.navigator.showSignInPanel(null);
        this.pullDownView.reportSignIn();
    }
}
