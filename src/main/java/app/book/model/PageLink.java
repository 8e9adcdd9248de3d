package app.book.model;

import java.util.ArrayList;
import java.util.List;

import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;

/** The cloud's list of the books the user bought, as the shelf's sync reads it (through CloudBookManager). */
public class PageLink {
    private static final PageLink instance = new PageLink();
    /**
     * Volatile because the list is swapped whole on the load's thread; a reader of getItems sees
     * the old list or the new one, never a half-built one.
     */
    private volatile List<PageLinkItem> items = new ArrayList<>();

    /** Hears the list read again. */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /** Hears the list read, and gets it. */
    public interface ListCallback {
        void onSuccess(List<PageLinkItem> items);

        void onFailure(String error);
    }

    public static PageLink getInstance() {
        return instance;
    }

    /** The list as last read. */
    public List<PageLinkItem> getItems() {
        return items;
    }

    /** Reads the list again from the cloud (all of it with full). */
    public void fetch(boolean full, final ListCallback callback) {
        CloudBookManager.getInstance().loadBooks(false, full, new app.main.core.common.async.callback.Callback<Void>() {
            @Override
            public void onSucceeded(Void value) {
                List<PageLinkItem> read = new ArrayList<>();
                // The load hands back nothing, so the books are read from the manager's shelf once
                // it succeeds.
                for (BookRef book : CloudBookManager.getInstance().getShelfBooks()) {
                    read.add(new PageLinkItem(book));
                }
                // Swapped before the callback runs, so the callback already sees the new list
                // through getItems. A failed read keeps the last list.
                items = read;
                callback.onSuccess(read);
            }

            @Override
            public void onFailed(int error, String reason) {
                callback.onFailure(reason);
            }
        });
    }

    public void refresh(final Callback callback) {
        fetch(false, new ListCallback() {
            @Override
            public void onSuccess(List<PageLinkItem> read) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure();
            }
        });
    }
}
