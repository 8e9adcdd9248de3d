/*
 * Receives the account query started by FavouriteManager.requestSync. On success it records a
 * fresh snapshot of the account in the manager and opens a FavouriteSyncTask for it; query errors
 * are ignored.
 */
package app.cloud.books;

import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.login.core.AccountSnapshot;
import app.api.book.ApiConstants;

class FavouriteAccountListener implements AccountManagerListener {
    final boolean force;
    final FavouriteManager manager;
    final int page;
    final int pageSize;

    FavouriteAccountListener(FavouriteManager manager, int totalCount, int lastEndPos, boolean retryIfError) {
        this.manager = manager;
        // The first two arguments serve as the page and page size of the fetch.
        this.page = totalCount;
        this.pageSize = lastEndPos;
        this.force = retryIfError;
    }

    @Override
    public void onQueryAccountOk(Account2 account) {
        this.manager.snapshot = new AccountSnapshot(account);
        new FavouriteSyncTask(this, this.manager.snapshot.accountId, ApiConstants.REQUEST_OPTIONS, this.manager.snapshot).open();
    }

    @Override
    public void onQueryAccountError(Account2 account, String error) {
    }
}
