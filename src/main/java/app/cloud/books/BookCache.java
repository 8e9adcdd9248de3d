/*
 * Holds the cloud shelf's books in memory, keyed by book uuid in a concurrent map, with two flags
 * that CloudBookManager reads to decide whether a reload is needed. Each reader call builds a new
 * list, filtered by the hidden flag or sorted by update time. Writers replace any entry that has
 * the same uuid.
 */
package app.cloud.books;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 书籍缓存
 */
class BookCache {
    /**
     * 书籍列表
     */
    private final ConcurrentHashMap<String, BookRef> books = new ConcurrentHashMap<String, BookRef>();

    /**
     * 本地是否加载完毕
     */
    boolean loaded = false;

    /**
     * 完整数据是否加载完毕
     */
    boolean cleared = false;

    public BookCache() {
        super();
    }

    /**
     * Copies every entry and both flags, so an incremental sync can add books to a new cache while
     * the old one stays in use until it is swapped in.
     */
    public BookCache(BookCache oldCache) {
        super();
        this.books.putAll(oldCache.books);
        this.loaded = oldCache.loaded;
        this.cleared = oldCache.cleared;
    }

    public List<BookRef> getVisibleBooks() {
        ArrayList<BookRef> result = new ArrayList<BookRef>(this.books.size());
        for (BookRef book : this.books.values()) {
            // Books that are not hidden go to this list and getHiddenBooksInCache returns the
            // rest, so each cached book lands in exactly one of the two.
            if (!book.isHidden()) {
                result.add(book);
            }
        }
        return result;
    }

    public BookRef getBookByUuid(String bookUuid) {
        return this.books.get(bookUuid);
    }

    /**
     * 批量添加书籍
     */
    public void putBooks(List<BookRef> newBooks) {
        for (BookRef book : newBooks) {
            this.books.put(book.getBookUuid(), book);
        }
    }

    public void putBook(BookRef book) {
        this.books.put(book.getBookUuid(), book);
    }

    public List<BookRef> getHiddenBooksInCache() {
        ArrayList<BookRef> result = new ArrayList<BookRef>(this.books.size());
        for (BookRef book : this.books.values()) {
            if (book.isHidden()) {
                result.add(book);
            }
        }
        return result;
    }

    /**
     * Returns the cached book only if it carries full data. Otherwise it reads the row from the
     * current account's database on the calling thread without storing it here, and any exception
     * yields null.
     */
    public BookRef getFullBookInCache(String bookUuid) {
        BookRef result = (BookRef) this.books.get(bookUuid);
        if (result != null && result.hasFullData()) {
            return result;
        }
        try {
            CloudBookManager.BookDatabase db = new CloudBookManager.BookDatabase(CloudBookManager.createSession());
            db.upgrade();
            return (BookRef)db.queryItem(bookUuid);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * 从缓存中获取按更新时间倒排的图书列表
     * @return 图书列表
     */
    public List<BookRef> getBooksSortedByUpdate() {
        ArrayList<BookRef> result = new ArrayList<BookRef>(this.books.values());
        // The comparator negates compareUpdateTimeTo, which reverses that method's order.
        // CloudBookManager takes element 0 of this list as the newest update time.
        Collections.sort(result, new Comparator() {
            public int compareBooks(BookRef bookRef1, BookRef bookRef2) {
                return -bookRef1.compareUpdateTimeTo(bookRef2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareBooks((BookRef)o1, (BookRef)o2);
            }
        });
        return result;
    }

    public boolean isBookHidden(String bookUuid) {
        BookRef bookRef = (BookRef)this.books.get(bookUuid);
        if (bookRef == null) {
            return false;
        }
        return bookRef.isHidden();
    }

    public boolean isEmpty() {
        return this.books.isEmpty();
    }
}
