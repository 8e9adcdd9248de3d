/*
 * Builds the shelf tab's views in the constructor (a menu button, the header and the book
 * container) and keeps the book list in step with the shelf model reached through
 * PageRange.getInstance(). It listens for shelf changes between attach and detach, and it redraws
 * whenever it becomes active. The books handed to the container are derived from the current
 * category and the local-only switch. The page also holds the records picked for moving and two
 * listener lists. It wraps the list-based adds and the replace between startChange and
 * finishChange, so callbacks hear a start before a finish.
 */
package app.bookshelf.explorer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.book.model.BookItem;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.book.model.PageRange;
import app.reader.common.util.UiThread;
import app.reader.core.ui.ReaderFeature;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The shelf tab: its header ({@link PullDownView}: the time read, the sign-in) over the shelf's books
 * (or, with none, the empty view) in a {@link ShelfContainerView},
 * kept up as the shelf changes; a book tapped opens in the reader (a local book whose file is gone
 * asks to be taken off the shelf). Its views find it as the
 * {@link PageDrawableBase} feature, and its books picked to be moved as the {@link BookStore} feature
 * (the picking: a book's "move to" picks it, {@link CategorySelectionView} moves the picked ones).
 * Its menu button opens the shelf menu ({@code SingletonHolder}).
 */
public class BookshelfPage extends BasePage implements PageDrawableBase, BookStore {
    /**
     * Built once in the constructor, and every redraw goes through its updateContent; openGroup
     * passes its animate argument as the flag, shelf changes pass true, and the other redraws pass
     * false.
     */
    private final ShelfContainerView container;
    private final PullDownView pullDownView;
    /**
     * When true, getBooks keeps only the books that are not online; it is set through
     * setShowLocal.
     */
    private boolean showLocal = false;
    /**
     * Records picked for moving, in pick order; addItems checks contains first, so it never holds
     * duplicates, and empty means no picking is going on.
     */
    private final List<DbRecord> picked = new ArrayList<>();
    /**
     * Both listener lists are copy-on-write, so a listener can add or remove listeners while being
     * notified without a ConcurrentModificationException.
     */
    private final List<BookStore.Listener> pickListeners = new CopyOnWriteArrayList<>();
    private final List<BookStore.Callback> changeCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Null until openGroup is called; both null and the root category mean the whole shelf.
     */
    private ShelfCategory currentGroup = null;
    /**
     * The popup given by setMenu; addItems detaches it when picking starts.
     */
    private MenuDownPopup menu = null;
    /**
     * Registered with the shelf model only while attached; it posts the redraw to the UI thread,
     * so the view is touched there whatever thread reports the change.
     */
    private final Runnable shelfChanged = new Runnable() {
        @Override
        public void run() {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    container.updateContent(true);
                }
            });
        }
    };

    public BookshelfPage(PageHost host) {
        super(host);
        container = new ShelfContainerView(host, this, new DownloadStore.ItemClickListener() {
            @Override
            public void onItemClick(DownloadStore list, BookItem book, int index) {
                // A book whose file no longer exists is offered for removal instead of being
                // opened; a book with a null file goes straight to the reader.
                if (book.getBookFile() != null && !book.getBookFile().exists()) {
                    new InvalidBookCleaner(getContext()).confirmRemove(book);
                    return;
                }
                getContext().queryFeature(ReaderFeature.class).openBook(book);
            }

            @Override
            public boolean onItemLongClick(DownloadStore list, BookItem book, int index) {
                // Returning true marks the long press as handled, so no plain click follows it.
                new BookActionDialog(getContext(), book).show();
                return true;
            }
        });
        pullDownView = new PullDownView(host, null);
        pullDownView.setBookshelfFeature(this);
        android.widget.LinearLayout content = new android.widget.LinearLayout(host);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.TextView menuButton = new android.widget.TextView(host);
        menuButton.setId(app.reader.res.R.id.bookshelf__bookshelf_tab_view__menu);
        menuButton.setText(app.reader.res.R.string.bookshelf__bookshelf_tab_view__menu);
        menuButton.setContentDescription(host.getString(app.reader.res.R.string.bookshelf__bookshelf_tab_view__menu__content_description));
        menuButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // A new popup is made on every tap; runAfterActive holds back making its menu
                // visible until the popup is active, and it is registered before showPopup puts
                // the popup up.
                final MenuDownPopup menu = new app.reader.core.ui.bookshelf.SingletonHolder(getContext(), new BookshelfMenuIdProvider());
                menu.runAfterActive(new Runnable() {
                    @Override
                    public void run() {
                        menu.setMenuVisible(true);
                    }
                });
                getContext().queryFeature(ReaderFeature.class).showPopup(menu);
            }
        });
        // -2 is WRAP_CONTENT in both directions with weight 0; the END gravity set next pushes the
        // button to the trailing edge.
        content.addView(menuButton, new android.widget.LinearLayout.LayoutParams(-2, -2, 0f));
        ((android.widget.LinearLayout.LayoutParams) menuButton.getLayoutParams()).gravity = android.view.Gravity.END;
        content.addView(pullDownView);
        // -1 is MATCH_PARENT width, and height 0 with weight 1 makes the container take all the
        // height left below the button and header.
        content.addView(container, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(content);
    }

    /** The shelf's books, the one read (or put on the shelf) last first. */
    @Override
    public List<BookItem> getBooks() {
        // Starts from the whole shelf; a non-root category replaces it with a fresh list of that
        // category's books.
        List<BookItem> books = PageRange.getInstance().getBooks();
        if (currentGroup != null && !currentGroup.isRoot()) {
            books = new ArrayList<>(Arrays.asList(currentGroup.getBooks()));
        }
        if (showLocal) {
            List<BookItem> local = new ArrayList<>();
            for (BookItem book : books) {
                if (!book.isOnline()) {
                    local.add(book);
                }
            }
            books = local;
        }
        // Newest time first: for times 5 and 9, compare(5, 9) returns Long.compare(9, 5), which is
        // positive, so 9 sorts before 5.
        Collections.sort(books, new Comparator<BookItem>() {
            @Override
            public int compare(BookItem a, BookItem b) {
                return Long.compare(b.getTime(), a.getTime());
            }
        });
        return books;
    }

    @Override
    public List<ShelfCategory> getCategories() {
        List<ShelfCategory> categories = new ArrayList<>();
        // The root category always comes first, then the model's other categories in the model's
        // order.
        categories.add(PageRange.getInstance().getRootCategory());
        categories.addAll(PageRange.getInstance().getCategories());
        return categories;
    }

    /** The tab shows the whole shelf: no category is opened on its own. */
    @Override
    public boolean isCategoryMode() {
        return false;
    }

    @Override
    public boolean canEdit() {
        // Editing is refused while the shelf model reports itself busy.
        return !PageRange.getInstance().getState().isBusy();
    }

    @Override
    public void addToCategory(List<DbRecord> items, ShelfCategory category) {
        PageRange.getInstance().moveToCategory(items, category);
    }

    @Override
    public List<DbRecord> queryItems(String filter) {
        // Null becomes empty, which matches every book; otherwise the text is trimmed and
        // lower-cased, so "  Moby " matches a title "Moby Dick".
        String words = filter == null ? "" : filter.trim().toLowerCase();
        List<DbRecord> found = new ArrayList<>();
        // Searches the filtered and sorted list from getBooks, so the current category and the
        // local switch narrow the search too; a book with a null title matches only an empty
        // filter.
        for (BookItem book : getBooks()) {
            if (words.isEmpty() || (book.getTitle() != null && book.getTitle().toLowerCase().contains(words))) {
                found.add(book);
            }
        }
        return found;
    }

    @Override
    public List<DbRecord> loadRecords(ShelfCategory category) {
        return category.listItems();
    }

    @Override
    public void refresh() {
        container.updateContent(false);
    }

    @Override
    public boolean isShowLocal() {
        return showLocal;
    }

    @Override
    public void setShowLocal(boolean showLocal) {
        this.showLocal = showLocal;
        container.updateContent(false);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Listening starts here and stops in onDetachFromStub; the redraw right after covers
        // changes made while the page was detached.
        PageRange.getInstance().addListener(shelfChanged);
        container.updateContent(false);
    }

    @Override
    protected void onDetachFromStub() {
        PageRange.getInstance().removeListener(shelfChanged);
        super.onDetachFromStub();
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // Each activation redraws the list and refreshes the header's read time, since either may
        // have changed while the page was inactive.
        container.updateContent(false);
        pullDownView.refreshReadTime();
    }

    /** Whether books are picked (to be moved). */
    @Override
    public boolean isLoaded() {
        return !picked.isEmpty();
    }

    @Override
    public boolean containsItem(DbRecord item) {
        return picked.contains(item);
    }

    /** How many of the picked items the category holds. */
    @Override
    public int indexOfGroup(ShelfCategory category) {
        int count = 0;
        for (DbRecord item : picked) {
            // With three picked items, two of which are in the category, the result is 2.
            if (category.containsItem(item)) {
                count++;
            }
        }
        return count;
    }

    /** How many items are picked. */
    @Override
    public int getGroupCount() {
        return picked.size();
    }

    @Override
    public List<DbRecord> getItems() {
        // Hands out a copy, so callers cannot change the picking directly.
        return new ArrayList<>(picked);
    }

    @Override
    public void addItems(DbRecord... items) {
        // Captured before adding so the switch from no picking to picking can be detected; e.g.
        // addItems(a, a) on an empty pick adds a once, detaches the menu, and reports
        // onLoaded(true) once to each listener.
        boolean wasPicking = isLoaded();
        List<DbRecord> added = new ArrayList<>();
        for (DbRecord item : items) {
            if (!picked.contains(item)) {
                picked.add(item);
                added.add(item);
            }
        }
        if (!wasPicking && isLoaded() && menu != null) {
            menu.requestDetach();
        }
        // Every listener hears onItemsAdded even when nothing new was added, in which case the
        // list it gets is empty.
        for (BookStore.Listener listener : pickListeners) {
            listener.onItemsAdded(this, added);
            if (!wasPicking && isLoaded()) {
                listener.onLoaded(this, true);
            }
        }
    }

    @Override
    public void removeItems(DbRecord... items) {
        List<DbRecord> removed = new ArrayList<>();
        for (DbRecord item : items) {
            // remove returns false for an item that was not picked, so that item is left out of
            // removed.
            if (picked.remove(item)) {
                removed.add(item);
            }
        }
        for (BookStore.Listener listener : pickListeners) {
            listener.onItemsRemoved(this, removed);
            // onLoaded(false) fires only when this call removed something and left the pick empty;
            // removing from an already empty pick reports nothing.
            if (!removed.isEmpty() && !isLoaded()) {
                listener.onLoaded(this, false);
            }
        }
    }

    @Override
    public void addListener(BookStore.Listener listener) {
        pickListeners.add(listener);
    }

    @Override
    public void removeListener(BookStore.Listener listener) {
        pickListeners.remove(listener);
    }

    @Override
    public void addCallback(BookStore.Callback callback) {
        changeCallbacks.add(callback);
    }

    @Override
    public void removeCallback(BookStore.Callback callback) {
        changeCallbacks.remove(callback);
    }

    /** The category the tab shows (the top one: every book). */
    @Override
    public ShelfCategory getCurrentGroup() {
        return currentGroup == null ? PageRange.getInstance().getRootCategory() : currentGroup;
    }

    @Override
    public void openGroup(ShelfCategory category, boolean animate, Runnable onDone) {
        // Stored before the redraw so getBooks already sees the new category; onDone runs right
        // after, on the same thread.
        currentGroup = category;
        container.updateContent(animate);
        if (onDone != null) {
            onDone.run();
        }
    }

    /** The header's pull: the shelf is shown again. */
    @Override
    public void reload() {
        container.updateContent(false);
    }

    @Override
    public void onRefresh(Runnable onDone) {
        // onDone runs as soon as reload returns.
        reload();
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    public void setMenu(MenuDownPopup menu) {
        this.menu = menu;
    }

    @Override
    public void addBook(BookItem book) {
        // A single add skips startChange and finishChange, so the change callbacks are not told.
        PageRange.getInstance().addBook(book);
    }

    @Override
    public void addBooks(BookItem... books) {
        // Goes through addBookList so the callbacks are told; there is no onDone or onFail.
        addBookList(Arrays.asList(books), null, null);
    }

    /** Puts the books on the shelf; the callbacks hear the change start and finish, then onDone runs (onFail never: adding a book cannot fail). */
    @Override
    public void addBookList(List<BookItem> books, Runnable onDone, Runnable onFail) {
        startChange();
        for (BookItem book : books) {
            PageRange.getInstance().addBook(book);
        }
        finishChange(onDone);
    }

    /** Puts the books of the files on the shelf; onFail runs when none of them is a book. */
    @Override
    public void addFiles(List<File> files, Runnable onDone, Runnable onFail) {
        startChange();
        // onFail is chosen only when files were given but none became a book, and an empty file
        // list runs onDone; e.g. with three files and no book among them, onFail runs after the
        // callbacks' onFinish.
        List<BookItem> added = PageRange.getInstance().addFiles(files.toArray(new File[0]));
        finishChange(added.isEmpty() && !files.isEmpty() ? onFail : onDone);
    }

    /** Takes the shelf's books off (their files stay) and puts these on in their place. */
    @Override
    public void replaceBookList(List<BookItem> books, Runnable onDone, Runnable onFail) {
        startChange();
        // What gets removed is the model's whole shelf, not this page's filtered getBooks list.
        PageRange.getInstance().removeBooks(PageRange.getInstance().getBooks(), false);
        for (BookItem book : books) {
            PageRange.getInstance().addBook(book);
        }
        finishChange(onDone);
    }

    @Override
    public void removeBooks(BookItem... books) {
        // Like addBook, this removal is not wrapped in startChange and finishChange.
        PageRange.getInstance().removeBooks(Arrays.asList(books), false);
    }

    private void startChange() {
        // Each callback's onStart runs, in registration order, before the shelf is touched.
        for (BookStore.Callback callback : changeCallbacks) {
            callback.onStart();
        }
    }

    private void finishChange(Runnable then) {
        // then runs only after every callback's onFinish; a null then means no follow-up.
        for (BookStore.Callback callback : changeCallbacks) {
            callback.onFinish();
        }
        if (then != null) {
            then.run();
        }
    }
}
