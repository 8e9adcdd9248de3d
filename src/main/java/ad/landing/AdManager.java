package ad.landing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Tracks what readers do with the reader's ad items: clicks, downloads and app launches, each
 * logged with the item that it concerns.
 */
public class AdManager implements PlaybackControl {
    private static final SingletonHolder holder = new SingletonHolder();
    private static final String TAG = "AdManager";
    private final Map<String, AdItemList2> slots = new HashMap<>();

    private AdManager() {
    }

    /**
     * Synchronized so that two first callers cannot each create and store their own manager.
     */
    public static synchronized AdManager getInstance() {
        AdManager manager = (AdManager) holder.get();
        if (manager == null) {
            manager = new AdManager();
            holder.set(manager);
        }
        return manager;
    }

    private void track(String event, ItemInfo item) {
        // Every event is one log line: the event name followed by the item's id.
        Logger.getInstance().log(LogLevel.EVENT, TAG, "%s %s", event, item.itemId);
    }

    public void recordClick(ItemInfo item) {
        track("click", item);
    }

    /**
     * This is kept apart from recordClick: it logs under "download_click" rather than "click".
     */
    public void trackClick(ItemInfo item) {
        track("download_click", item);
    }

    public void trackDownloadStart(ItemInfo item) {
        track("download_start", item);
    }

    public void trackLaunch(ItemInfo item) {
        track("launch", item);
    }

    public void trackLaunchFailure(ItemInfo item) {
        track("launch_fail", item);
    }

    public void trackLaunchFinish(ItemInfo item) {
        track("launch_end", item);
    }

    /** The items that the ad service gave for the slot, shown in turn page by page; null when none. */
    public synchronized ItemInfo findItem(String slotId, int page, String query, boolean forceRefresh, String label) {
        AdItemList2 list = slots.get(slotId);
        // An unknown slot, or one with no items, gives null.
        if (list == null || list.getCount() == 0) {
            return null;
        }
        List<ItemInfo> items = list.getItems();
        // Math.abs lets a negative page wrap as well. With 3 items, page 5 gives item 2 and page
        // -4 gives item 1.
        return items.get(Math.abs(page) % items.size());
    }

    public synchronized void clearFor(String slotId) {
        slots.remove(slotId);
    }

    public synchronized void reset() {
        slots.clear();
    }

    /** Reported when an item's card comes into view. */
    public void reportClick(ItemInfo item) {
        // This logs under "show", despite the method's name.
        track("show", item);
    }

    /** The reader closes the item's card: the choice goes to the listener (-1 would keep it). */
    public void confirmClose(ItemInfo item, IntResultListener listener) {
        track("close", item);
        // The close is logged first, then the listener is always answered with 0, on the caller's
        // thread.
        listener.onResult(0);
    }
}
