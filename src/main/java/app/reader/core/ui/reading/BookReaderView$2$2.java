package app.reader.core.ui.reading;

import app.reader.core.domain.account.export.OauthHelper.UpdateCallback;

/**
 * Export update results are ignored.
 */
class BookReaderView$2$2 implements UpdateCallback {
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
