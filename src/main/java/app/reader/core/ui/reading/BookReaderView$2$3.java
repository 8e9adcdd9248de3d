package app.reader.core.ui.reading;

import app.core.reader.domain.account.oauth.OauthHelper.DeleteCallback;

/**
 * Results of deleting the exported note are ignored.
 */
class BookReaderView$2$3 implements DeleteCallback {
    final BookReaderView$2 outer;

    BookReaderView$2$3(BookReaderView$2 r1) {
        this.outer = r1;
    }

    @Override
    public void onDeleteOk() {
    }

    @Override
    public void onDeleteError() {
    }
}
