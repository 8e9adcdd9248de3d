package app.bookshelf.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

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
 * {@link PageDrawableBase} feature. Its menu button opens the shelf menu ({@code SingletonHolder}).
 */
public class BookshelfPage extends BasePage implements PageDrawableBase {
    private final ShelfContainerView container;
    private final PullDownView pullDownView;
    private boolean showLocal = false;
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
                if (book.getBookFile() != null && !book.getBookFile().exists()) {
                    new InvalidBookCleaner(getContext()).confirmRemove(book);
                    return;
                }
                getContext().queryFeature(ReaderFeature.class).openBook(book);
            }

            @Override
            public boolean onItemLongClick(DownloadStore list, BookItem book, int index) {
                new BookActionDialog(getContext(), book).show();
                return true;
            }
        });
        pullDownView = new PullDownView(host, null);
        android.widget.LinearLayout content = new android.widget.LinearLayout(host);
        content.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.TextView menuButton = new android.widget.TextView(host);
        menuButton.setId(app.reader.res.R.id.bookshelf__bookshelf_tab_view__menu);
        menuButton.setText(app.reader.res.R.string.bookshelf__bookshelf_tab_view__menu);
        menuButton.setContentDescription(host.getString(app.reader.res.R.string.bookshelf__bookshelf_tab_view__menu__content_description));
        menuButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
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
        content.addView(menuButton, new android.widget.LinearLayout.LayoutParams(-2, -2, 0f));
        ((android.widget.LinearLayout.LayoutParams) menuButton.getLayoutParams()).gravity = android.view.Gravity.END;
        content.addView(pullDownView);
        content.addView(container, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(content);
    }

    /** The shelf's books, the one read (or put on the shelf) last first. */
    @Override
    public List<BookItem> getBooks() {
        List<BookItem> books = PageRange.getInstance().getBooks();
        if (showLocal) {
            List<BookItem> local = new ArrayList<>();
            for (BookItem book : books) {
                if (!book.isOnline()) {
                    local.add(book);
                }
            }
            books = local;
        }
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
        return !PageRange.getInstance().getState().isBusy();
    }

    @Override
    public void addToCategory(List<DbRecord> items, ShelfCategory category) {
        PageRange.getInstance().moveToCategory(items, category);
    }

    @Override
    public List<DbRecord> queryItems(String filter) {
        String words = filter == null ? "" : filter.trim().toLowerCase();
        List<DbRecord> found = new ArrayList<>();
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
        container.updateContent(false);
        pullDownView.refreshReadTime();
    }
}
