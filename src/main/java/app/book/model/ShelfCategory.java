/*
 * Keeps a persisted shelf category: an ordered list of records, a name and a type. Methods such as
 * getName, size, removeItem and getBooks lock the store by this id, call load, work on the fields
 * and unlock in finally. Changing the list drops both array caches and sets flag 65536, which
 * makes writeValues store the item ids as a serialized int array; readCursor turns that array back
 * into records through find.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.duokan.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.reader.core.util.Strings;

public class ShelfCategory extends DbRecord {

    /**
     * Member records in display order; addItem inserts at index 0, so the latest addition comes
     * first.
     */
    private final ArrayList<DbRecord> items = new ArrayList<DbRecord>();
    /**
     * Copy of items returned by getItemArray; insertItem, removeItem and clearItems null it so it
     * is rebuilt on next use.
     */
    private DbRecord[] itemArrayCache = null;
    /**
     * Like itemArrayCache but holding only the BookItem members, built by getBooks.
     */
    private BookItem[] bookCache = null;
    private CategoryType type = CategoryType.CUSTOM;
    private String name = "";

    protected ShelfCategory(CacheStore store, long id, boolean empty) {
        super(store, id, false, empty);
    }

    /**
     * Order comes from the shelf DAO, not from items, and this path takes no lock and does not
     * load.
     */
    private List<DbRecord> fetchItemsInOrder() {
        return this.store.getShelfDao().listItemsByReadingOrder(this);
    }

    /**
     * Returns the newest getTime among the books, or 0 when there are none. For times 5, 9
     * (read-only) and 7, skipReadOnly true gives 7 and false gives 9.
     */
    public long latestTime(boolean skipReadOnly) {
        long latestTime = 0;
        for (BookItem item : this.getBooks()) {
            if (skipReadOnly && item.isReadOnly()) {
                continue;
            }
            long now = item.getTime();
            if (now > latestTime) {
                latestTime = now;
            }
        }
        return latestTime;
    }

    public final void refresh() {
        try {
            this.getStore().lock(this.getId());
            this.load();
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Does not remove an earlier occurrence, so callers such as addItemAt remove first to keep
     * items unique. It stamps the item with this id, drops both caches, sets flag 65536 and
     * records the link in the DAO, but leaves saving to the caller.
     */
    protected void insertItem(int index, DbRecord item) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            this.items.add(index, item);
            item.setStamp(this.getId());
            this.itemArrayCache = null;
            this.bookCache = null;
            this.addFlags(65536);
            this.store.getShelfDao().addCategory(this, item, index);
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    @Override
    protected void writeValues(ContentValues cv) throws Exception {
        // Flag 2 is set by onFailure; flag 65536 below is set by insertItem, removeItem and
        // clearItems.
        if (this.hasFlag(2)) {
            cv.put(Strings.get(""), this.getName());
            cv.put(Strings.get(""), this.getType().name());
        }
        if (this.hasFlag(65536)) {
            // Item ids are stored as a serialized int array.
            int[] ids = new int[this.items.size()];
            for (int i = 0; i < ids.length; ++i) {
                // The cast keeps only the low 32 bits of each long id.
                ids[i] = (int) this.items.get(i).getId();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(ids);
            cv.put(Strings.get(""), out.toByteArray());
        }
    }

    @Override
    protected void readCursor(Cursor cursor) throws Exception {
        this.name = cursor.getString(cursor.getColumnIndex(Strings.get("")));
        // valueOf throws on an unknown name, and that exception escapes readCursor because it sits
        // outside the try below.
        this.type = CategoryType.valueOf(cursor.getString(cursor.getColumnIndex(Strings.get(""))));
        // Any failure while reading the blob is printed and swallowed, keeping the items added
        // before it.
        try {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(Strings.get("")));
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            int[] ids = (int[]) new ObjectInputStream(in).readObject();
            this.items.ensureCapacity(ids.length);
            for (int i = 0; i < ids.length; ++i) {
                DbRecord item = this.find(ids[i]);
                // With assertions disabled, an id that find cannot resolve is simply skipped.
                assert (item != null);
                if (item != null) {
                    item.setStamp(this.getId());
                    this.items.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addItem(DbRecord item) {
        this.addItemAt(item, 0);
    }

    /**
     * Removes any existing occurrence, inserts at index, then saves. The index applies to the list
     * after removal: moving b in [a, b, c, d, e] to index 3 gives [a, c, d, b, e]. An index above
     * that shortened size makes ArrayList throw.
     */
    public void addItemAt(DbRecord item, int index) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            this.removeItem(item);
            this.insertItem(index, item);
            this.save();
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Compares with equals; an empty collection yields true.
     */
    public boolean containsAllItems(Collection<? extends DbRecord> bookItemCollection) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            return this.items.containsAll(bookItemCollection);
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    @Override
    public boolean isSynced() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        if (this.isRoot()) {
            BookItem[] books = getBooks();
            for (int index = 0; index < books.length; ++index) {
                if (!books[index].isReadOnly()) {
                    return false;
                }
            }
            return true;
        } else {
            return countComplete() == size();
        }
    }

    @Override
    protected String getTableName() {
        return Strings.get("");
    }

    public CategoryType getType() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            return this.type;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * When the item is absent, returns false and changes nothing. Otherwise it removes and resets
     * only the first equal occurrence, drops the caches, sets flag 65536 and deletes the DAO link.
     */
    protected boolean removeItem(DbRecord item) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            boolean b = this.items.remove(item);
            if (b) {
                item.reset();
                this.itemArrayCache = null;
                this.bookCache = null;
                this.addFlags(65536);
                this.store.getShelfDao().deleteFromCategory(this, item);
            }
            return b;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    public boolean isEmpty() {
        return this.size() < 1;
    }

    public boolean containsItem(DbRecord item) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            return this.items.contains(item);
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Skips records that are not BookItem, such as ViewShelfItem. The same array is returned until
     * the list changes, so a caller's edits to it would show to later callers.
     */
    public BookItem[] getBooks() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            if (this.bookCache == null) {
                ArrayList<BookItem> list = new ArrayList<BookItem>(this.items.size());
                for (DbRecord item : this.items) {
                    if (!(item instanceof BookItem)) {
                        continue;
                    }
                    list.add((BookItem) item);
                }
                this.bookCache = list.toArray(new BookItem[0]);
            }
            return this.bookCache;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    public DbRecord[] getItemArray() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            if (this.itemArrayCache == null) {
                this.itemArrayCache = this.items.toArray(new DbRecord[0]);
            }
            return this.itemArrayCache;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    public int size() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            return this.items.size();
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Counts items that are both synced and read-only; isReadOnly compares this count to size.
     */
    public int countComplete() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            if (this.items == null || this.items.size() == 0) {
                return 0;
            }

            int counted = 0;
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.get(i).isSynced()) {
                    counted += (this.items.get(i).isReadOnly()) ? 1 : 0;
                }
            }
            return counted;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    public boolean isRoot() {
        return (this.getId() == -9L);
    }

    /**
     * For the Tradition shelf type, returns a fresh copy of the in-memory order. For any other
     * type, asks the DAO for reading order.
     */
    public List<DbRecord> listItems() {
        ReaderEnv.BookShelfType shelfType = PageRange.getInstance().getBookShelfType();
        if (shelfType != ReaderEnv.BookShelfType.Tradition) {
            return fetchItemsInOrder();
        } else {
            ArrayList<DbRecord> list = new ArrayList<>();
            list.addAll(Arrays.asList(getItemArray()));
            return list;
        }
    }

    /**
     * Items are reset and handed to the DAO before the list is cleared, so the DAO receives every
     * member.
     */
    protected void clearItems() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            for (DbRecord item : this.items) {
                item.reset();
            }
            this.store.getShelfDao().deleteFromCategory(this, this.items);
            this.items.clear();
            this.itemArrayCache = null;
            this.bookCache = null;
            this.addFlags(65536);
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Returns the smallest positive order, except that the first book's order is taken as is and a
     * zero start is replaced by the next order. Orders 0, 5, 3 give 3; 4, -2, 6 give 4; -1, 5 give
     * -1; no books give 0.
     */
    public int minOrder() {
        int minOrder = 0;
        for (BookItem item : this.getBooks()) {
            if (minOrder == 0) {
                minOrder = item.getOrder();
            }

            if (item.getOrder() > 0 && minOrder > 0) {
                minOrder = Math.min(item.getOrder(), minOrder);
            }
        }
        return minOrder;
    }

    public final String getName() {
        try {
            this.getStore().lock(this.getId());
            this.load();
            return this.name;
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

    /**
     * Replaces the name with the message and sets flag 2 so the next writeValues persists it;
     * saving is left to the caller.
     */
    @Override
    protected final void onFailure(String message) {
        try {
            this.getStore().lock(this.getId());
            this.load();
            this.name = message;
            this.addFlags(2);
        } finally {
            this.getStore().unlock(this.getId());
        }
    }

}
