package app.bookshelf.explorer;

import android.view.View;

class PullDownView$1 implements View.OnClickListener {
    final PullDownView pullDownView;

    PullDownView$1(PullDownView pullDownView) {
        this.pullDownView = pullDownView;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        this.pullDownView.listenAccountErrors();
        this.pullDownView.reportSignIn();
    }
}
