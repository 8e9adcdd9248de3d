/*
 * Fetches the account's categories in a session task and shows the page's coin hint view only when
 * some category has fewer than 3 remaining. A failed session or a result with no such category
 * hides the view. onSessionTry stores the fetch result in the result field, and onSessionSucceeded
 * reads it.
 */
package app.reader.personal;

import com.duokan.reader.ReaderEnv;

import com.zalratec.app.books.api.PageContent;
import app.api.book.Category;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.reader.util.LayoutUtils;

class CoinHintSession extends SessionTask {
    private ValueHolder result;
    final PersonalPage page;

    CoinHintSession(PersonalPage page) {
        this.page = page;
    }

    @Override
    protected void onSessionFailed() {
        LayoutUtils.setVisible(this.page.coinHintView, false);
    }

    @Override
    protected void onSessionSucceeded() {
        ValueHolder valueHolder = this.result;
        // Showing the hint requires a non-null result, status code 0 and a page state other than
        // 3. The result's value is then cast to Category[].
        if (valueHolder != null && valueHolder.statusCode == 0 && this.page.state != 3) {
            // The first category with fewer than 3 remaining shows the hint, records the day it
            // was shown and returns. For example, remaining counts of 5, 2, 1 stop at 2.
            for (Category category : (Category[]) this.result.value) {
                if (category.getRemaining() < 3) {
                    LayoutUtils.setVisible(this.page.coinHintView, true);
                    ReaderEnv.get().updateLastShowExpiringCoinHintDay();
                    return;
                }
            }
        }
        // Also reached when the array is empty or every category has 3 or more remaining.
        LayoutUtils.setVisible(this.page.coinHintView, false);
    }

    @Override
    protected void onSessionTry() throws Exception {
        this.result = (new PageContent(this, new AccountSnapshot(AccountManager.getInstance().getService(AccountKind.class)))).fetchCategories();
    }
}
