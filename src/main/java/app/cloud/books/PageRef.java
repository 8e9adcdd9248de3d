/*
 * Shows a bought serial's BookInfo as a shelf book: each getter but the type reads the wrapped
 * BookInfo as it is, and the purchase time is scaled down by 1000.
 */
package app.cloud.books;

import app.api.book.BookInfo;

/** A serial the user bought chapters of: whether all of it is paid, and the ids of the chapters paid. */
public class PageRef extends BookItem {
    private final BookInfo book;

    public PageRef(BookInfo book) {
        this.book = book;
    }

    @Override
    public String getBookUuid() {
        return book.mBookUuid;
    }

    @Override
    public String getTitle() {
        return book.mTitle;
    }

    @Override
    public String[] getAuthors() {
        return book.mAuthors;
    }

    @Override
    public String getCoverUri() {
        return book.mCoverUri;
    }

    @Override
    public String[][] getLabels() {
        return book.mLabels;
    }

    public boolean isEntirePaid() {
        return book.mEntire;
    }

    public String[] getPaidChaptersId() {
        return book.mPaidChapterId;
    }

    public boolean isHidden() {
        return book.mIsHide;
    }

    @Override
    public app.book.model.BookType getBookType() {
        // Every serial counts as a TXT book, whatever its BookInfo holds.
        return app.book.model.BookType.TXT;
    }

    @Override
    public long getPurchaseTimeInSeconds() {
        // Integer division drops the remainder: a stored 1,699,999 gives 1,699.
        return book.mPurchaseTime / 1000;
    }
}
