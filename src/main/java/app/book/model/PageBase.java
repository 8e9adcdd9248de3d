package app.book.model;

import java.util.ArrayList;
import java.util.List;

import app.http.SessionTask;
import app.login.core.AccountSnapshot;

/**
 * The base of the shelf's database: the sessions of its sync with the cloud, each of which puts a list
 * of the cloud's items (bought books, bought serials) on the shelf, and the token that cancels a sync.
 */
public abstract class PageBase {

    /** Cancels a sync of the shelf: its steps still to come see it and stop. */
    public static class CancelToken {
        /**
         * Volatile, since cancel may be called on another thread than the one whose sync steps
         * read it.
         */
        private volatile boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Puts the cloud's items of one account on the shelf; with replace, the shelf's books of those kinds
     * that are only in the cloud and no longer listed are taken off.
     */
    protected abstract void mergeCloudItems(AccountSnapshot account, List<?> items, boolean replace);

    /** A session that puts a list of the cloud's items on the shelf, off the main thread. */
    public class BaseSessionTask extends SessionTask {
        protected final AccountSnapshot account;
        protected final List<?> items;
        protected final boolean replace;
        protected final CancelToken cancelToken;

        /**
         * Nothing is taken off the shelf: the merge only adds.
         */
        public BaseSessionTask(AccountSnapshot account, List items, CancelToken cancelToken) {
            this(account, items, false, cancelToken);
        }

        public BaseSessionTask(AccountSnapshot account, List items, boolean replace, CancelToken cancelToken) {
            this.account = account;
            // A null list counts as empty. Nothing is added, and with replace every cloud-only
            // book of those kinds is taken off.
            this.items = items == null ? new ArrayList<>() : items;
            this.replace = replace;
            this.cancelToken = cancelToken;
        }

        @Override
        protected void onSessionTry() throws Exception {
            // A null token can't cancel. The check runs once, before the merge, so a cancel during
            // the merge does not stop it.
            if (cancelToken == null || !cancelToken.isCancelled()) {
                mergeCloudItems(account, items, replace);
            }
        }
    }
}
