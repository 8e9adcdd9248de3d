package app.cloud.books;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The books that the user bought, as the cloud lists them (their references), by store id. A serial
 * taken off sale stays readable in full for those who bought it; a comic's bought chapters are read
 * from its reference.
 */
public class BookRegistry {
    private static final BookRegistry instance = new BookRegistry();
    private final ConcurrentHashMap<String, PageRef> books = new ConcurrentHashMap<>();
    private final List<BookListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final java.util.concurrent.CopyOnWriteArrayList<app.main.core.common.async.callback.Callback<Void>> registered =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Hears the bought serials change: one added, one changed, some hidden. */
    public interface BookListener {
        void onCloudFictionsChanged();

        void onCloudFictionsAdded(List<PageRef> list);

        void onCloudFictionsHided(String[] ids);
    }

    public void addListener(BookListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BookListener listener) {
        listeners.remove(listener);
    }

    public static BookRegistry getInstance() {
        return instance;
    }

    public static BookRegistry get() {
        return instance;
    }

    public void add(PageRef book) {
        books.put(book.getBookUuid(), book);
        List<PageRef> added = new ArrayList<>();
        added.add(book);
        for (BookListener listener : listeners) {
            listener.onCloudFictionsAdded(added);
            listener.onCloudFictionsChanged();
        }
    }

    /** The reference of the bought book, or null when the user did not buy it. */
    public PageRef findBook(String bookUuid) {
        return bookUuid == null ? null : books.get(bookUuid);
    }

    public PageRef find(String bookUuid) {
        return findBook(bookUuid);
    }

    /** The book's reference is to be read again from the cloud; until the cloud lists it anew it stays. */
    public void invalidate(String bookUuid) {
    }

    /** The references of all the bought books. */
    public List<PageRef> getBooks() {
        return new ArrayList<>(books.values());
    }

    /** The bought serials shown on the shelf. */
    public List<PageRef> getPages() {
        return filter(false);
    }

    /** The bought serials that the user hid. */
    public List<PageRef> getHiddenPages() {
        return filter(true);
    }

    private List<PageRef> filter(boolean hidden) {
        List<PageRef> found = new ArrayList<>();
        for (PageRef book : books.values()) {
            if (book.isHidden() == hidden) {
                found.add(book);
            }
        }
        return found;
    }

    public PageRef getBook(String bookUuid) {
        return findBook(bookUuid);
    }

    /** Reads the references again; they are kept as the cloud listed them, so it ends at once. */
    public void refreshRegistry(app.main.core.common.async.callback.Callback<Void> callback) {
        callback.onSucceeded(null);
        for (app.main.core.common.async.callback.Callback<Void> listener : registered) {
            listener.onSucceeded(null);
        }
    }

    /** Adds a listener told each time the references are read again. */
    public void register(app.main.core.common.async.callback.Callback<Void> listener) {
        registered.addIfAbsent(listener);
    }

    public void unregister(app.main.core.common.async.callback.Callback<Void> listener) {
        registered.remove(listener);
    }

    /** The bought serials the bought list shows (getPages). */
    public List<PageRef> getShelfBooks() {
        return getPages();
    }

    public boolean isEmpty() {
        return books.isEmpty();
    }

    /** The bought list's refresh: the references read again (refreshRegistry). */
    public void refreshBooks(boolean coreOnly, app.main.core.common.async.callback.Callback<Void> callback) {
        refreshRegistry(callback);
    }

    public void loadBooks(boolean canAnonymous, boolean fullRefresh, app.main.core.common.async.callback.Callback<Void> callback) {
        refreshRegistry(callback);
    }
}
