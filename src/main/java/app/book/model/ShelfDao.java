package app.book.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The shelf's categories and the items in each, in the order they were put there; listed in reading
 * order (the books read last first, then the other items) when the shelf is not shown on shelves.
 */
public class ShelfDao {
    /**
     * Keyed by the category's id, so two category objects with the same id share one list.
     */
    private final HashMap<Long, List<DbRecord>> items = new HashMap<>();

    private synchronized List<DbRecord> itemsOf(ShelfCategory category) {
        List<DbRecord> list = items.get(category.getId());
        if (list == null) {
            list = new ArrayList<>();
            items.put(category.getId(), list);
        }
        return list;
    }

    public synchronized void addCategory(ShelfCategory category, DbRecord item, int index) {
        List<DbRecord> list = itemsOf(category);
        // Removing first moves an item already there rather than holding it twice. The index is
        // then clamped: 9 in a list of 3 puts it last, and -1 puts it first.
        list.remove(item);
        list.add(Math.max(0, Math.min(index, list.size())), item);
    }

    public synchronized void deleteFromCategory(ShelfCategory category, DbRecord item) {
        itemsOf(category).remove(item);
    }

    public synchronized void deleteFromCategory(ShelfCategory category, Collection<? extends DbRecord> removed) {
        itemsOf(category).removeAll(removed);
    }

    public synchronized List<DbRecord> listItemsByReadingOrder(ShelfCategory category) {
        List<DbRecord> list = new ArrayList<>(itemsOf(category));
        Collections.sort(list, new Comparator<DbRecord>() {
            @Override
            public int compare(DbRecord a, DbRecord b) {
                // Items that are not books get the lowest time, so they sort after every book. The
                // sort is stable, so ties keep the order they were put in.
                long timeA = a instanceof BookItem ? ((BookItem) a).getTime() : Long.MIN_VALUE;
                long timeB = b instanceof BookItem ? ((BookItem) b).getTime() : Long.MIN_VALUE;
                // b is compared before a, so the latest time comes first. Long.compare cannot
                // overflow as a subtraction from MIN_VALUE would.
                return Long.compare(timeB, timeA);
            }
        });
        return list;
    }
}
