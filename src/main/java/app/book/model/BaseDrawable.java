package app.book.model;

import java.util.ArrayList;
import java.util.List;

import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;

/** The cloud's list of the serials the user bought chapters of, as the shelf's sync reads it (BookRegistry). */
public class BaseDrawable {
    private static final BaseDrawable instance = new BaseDrawable();
    /**
     * This class never changes the list in place; it only swaps in a new one. With volatile,
     * readers see either the old list or the new one whole.
     */
    private volatile List<DrawableItem> items = new ArrayList<>();

    /** Hears the list read again. */
    public interface SimpleCallback {
        void onSuccess();

        void onFailure();
    }

    /** Hears the list read, and gets it. */
    public interface ResultCallback {
        void onSuccess(List<DrawableItem> items);

        void onFailure(String error);
    }

    public static BaseDrawable getInstance() {
        return instance;
    }

    /** The list as last read. */
    public List<DrawableItem> getItems() {
        return items;
    }

    /** Reads the list again from the cloud. */
    public void fetch(final ResultCallback callback) {
        BookRegistry.getInstance().refreshRegistry(new app.main.core.common.async.callback.Callback<Void>() {
            @Override
            public void onSucceeded(Void value) {
                List<DrawableItem> read = new ArrayList<>();
                // The registry is read only after its refresh succeeds.
                for (PageRef book : BookRegistry.getInstance().getBooks()) {
                    read.add(new DrawableItem(book));
                }
                // The list is stored before the callback runs, so getItems() inside the callback
                // already returns the new list. On failure the last list stays.
                items = read;
                callback.onSuccess(read);
            }

            @Override
            public void onFailed(int error, String reason) {
                callback.onFailure(reason);
            }
        });
    }

    /**
     * Like fetch, but the caller hears only success or failure, not the list.
     */
    public void refresh(final SimpleCallback callback) {
        fetch(new ResultCallback() {
            @Override
            public void onSuccess(List<DrawableItem> read) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure();
            }
        });
    }
}
