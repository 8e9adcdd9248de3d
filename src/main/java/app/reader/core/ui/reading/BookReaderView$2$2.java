package app.reader.core.ui.reading;

import app.core.reader.domain.account.oauth.OauthHelper.UpdateListener;

/**
 * Export update results are ignored.
 */
class BookReaderView$2$2 implements UpdateListener {
    final BookReaderView$2 outer;

    BookReaderView$2$2(BookReaderView$2 r1) {
        this.outer = r1;
    }

    @Override
    public void onUpdateOk() {
    }

    @Override
    public void onUpdateCancel() {
    }

    @Override
    public void onUpdateError() {
    }
}
