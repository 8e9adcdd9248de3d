/*
 * Holds ad items with paging metadata and tells registered listeners when the first items arrive.
 * getItems returns the backing list itself, so changes made through it change this object.
 */
package ad.landing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AdItemList2 {
    private ArrayList<ItemInfo> items = new ArrayList();
    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private List<ItemsAddedListener> listeners = new ArrayList();
    private boolean loading = false;
    public long loadTime;
    public String title;
    public int errorCode = 0;
    public boolean hasMore = false;

    public int getCount() {
        return this.items.size();
    }

    // Listeners are notified only when the list goes from empty to non-empty
    public void addItems(LinkedList<ItemInfo> items) {
        // While loading is true, an incoming batch is discarded and no listener is called.
        if (this.loading) {
            return;
        }
        int count = this.items.size();
        this.items.addAll(items);
        // count is taken before addAll, so only a batch landing in an empty list fires; for
        // example, adding 3 items to 0 fires once, while adding 2 to 3 fires nothing.
        if (count == 0 && items != null && items.size() > 0) {
            for (ItemsAddedListener listener : this.listeners) {
                listener.onItemsAdded();
            }
        }
    }

    public void removeItem(ItemInfo item) {
        this.items.remove(item);
    }

    public void addListener(ItemsAddedListener listener) {
        this.listeners.add(listener);
    }

    public List<ItemInfo> getItems() {
        return this.items;
    }

    public void removeListener(ItemsAddedListener listener) {
        this.listeners.remove(listener);
    }
}
