/*
 * Finishes the OK path of the add-to-shelf prompt once the book state has loaded. Success may
 * upload a read statistic, report a reward task and raise an auto pay event before running the
 * prompt's follow-up. Failure runs the follow-up alone.
 */
package app.reader.core.ui.reading;

import app.api.book.ApiConstants;
import app.book.model.AbstractBookState;
import app.book.model.BookContainerType;
import app.book.model.BookItem;
import app.book.model.PageRange.BookLoadListener;
import app.cloud.books.RewardNotifier;
import app.login.core.AccountManager;
import app.privacy.PrivacyManager2;
import app.reader.common.event.AutoPayEvent;

class ShelfBookLoadListener implements BookLoadListener {
    final AddToShelfPromptListener outer;
    final AbstractBookState bookState;

    ShelfBookLoadListener(AddToShelfPromptListener r1, AbstractBookState abstractBookState) {
        this.outer = r1;
        this.bookState = abstractBookState;
    }

    @Override
    public void onLoadSucceeded(final BookItem bookItem) {
        // Statistics and reward reporting happen only after privacy consent, and the reward task
        // is reported only for users who are not logged in.
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            new ReadStatUploadTask(this, ApiConstants.DEFAULT_OPTIONS, bookItem).open();
            if (!AccountManager.getInstance().isLoggedIn()) {
                RewardNotifier.getInstance().reportTask(bookItem.getBookId());
            }
        }
        // Only EPUB_OPF containers get the auto pay event, with its flag set to true.
        if (bookItem.getContainerType() == BookContainerType.EPUB_OPF) {
            bookItem.onAutoPayEvent(new AutoPayEvent(true));
        }
        this.outer.next.run();
    }

    @Override
    public void onLoadFailed(String str) {
        this.outer.next.run();
    }
}
