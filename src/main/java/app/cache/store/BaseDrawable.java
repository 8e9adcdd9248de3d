package app.cache.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;
import app.privacy.reader.common.async.work.SessionItem;
import app.reader.common.filter.ItemMatcher;

/**
 * A store of the work items of a folder under a name: it keeps each item with its runner (made by
 * {@link #createPayload}) and in its cache, runs the items on its executor and tells its listener of
 * each new state that an item comes to.
 */
public abstract class BaseDrawable {
    private final Context context;
    private final String folder;
    private final String fileName;
    private final PageDrawableBase cache;
    private final ThreadPoolExecutor executor;
    /**
     * Insertion order is kept, so find gives the earliest added match and stop interrupts in that
     * order.
     */
    private final LinkedHashMap<Item, BookItem> payloads = new LinkedHashMap<>();
    /**
     * The last state told to the listener for each item, so dispatching an unchanged state again
     * stays silent.
     */
    private final HashMap<Item, Integer> dispatchedStates = new HashMap<>();
    private SessionItem listener;
    private long lastId;

    protected BaseDrawable(Context context, String folder, String fileName, PageDrawableBase cache, ThreadPoolExecutor executor) {
        // Only the application context is kept, so the store holds no shorter-lived context.
        this.context = context.getApplicationContext();
        this.folder = folder;
        this.fileName = fileName;
        this.cache = cache;
        this.executor = executor;
    }

    protected abstract BookItem createPayload(Item item);

    public synchronized void setListener(SessionItem listener) {
        this.listener = listener;
    }

    /** The folder that the store's items belong to. */
    protected String getDataDir() {
        return folder;
    }

    /** A new item id from the clock, never the same twice in one store. */
    protected synchronized String getCurrentTime() {
        // If the clock reads 1000 twice, the ids are "1000" then "1001". A clock that goes back
        // still gets lastId + 1.
        lastId = Math.max(System.currentTimeMillis(), lastId + 1);
        return String.valueOf(lastId);
    }

    /** The store's (application) context, which its runners are made with. */
    protected Context getKey() {
        return context;
    }

    protected PageDrawableBase getCache() {
        return cache;
    }

    /** Takes the item in with its runner unless the store has it already; gives it back. */
    protected synchronized Item add(Item item) {
        // An item already present keeps its first runner, and the cache gets it only once.
        if (!payloads.containsKey(item)) {
            payloads.put(item, createPayload(item));
            cache.add(item);
        }
        return item;
    }

    protected synchronized Item find(ItemMatcher matcher) {
        for (Item item : payloads.keySet()) {
            if (matcher.matches(item)) {
                return item;
            }
        }
        return null;
    }

    /** Gives the session to the item's runner (taking the item in when new). */
    protected void submit(Item item, SessionItem session) {
        payloadOf(item).addSession(session);
    }

    /** Runs the item on the store's executor. */
    protected void schedule(Item item) {
        payloadOf(item).start(executor);
    }

    /**
     * Tells the listener of the item's state when the listener has not heard it yet; the session
     * is let go once the item is done or cancelled, and a discarded item leaves the store.
     */
    protected void dispatch(Item item, SessionItem session) {
        BookItem payload;
        SessionItem target;
        boolean changed;
        // Bookkeeping happens under the lock. Session and listener calls come after it, so they
        // run without the store's lock.
        synchronized (this) {
            payload = payloads.get(item);
            if (payload == null) {
                // Items the store no longer has, such as ones already discarded, are ignored.
                return;
            }
            int state = item.getState();
            Integer last = dispatchedStates.put(item, state);
            // last is unboxed for !=, so the values are compared, not Integer references.
            changed = last == null || last != state;
            target = listener;
            // A discarded item leaves payloads, its dispatched state and the cache together, so
            // later dispatches of it return early.
            if (state == Item.DISCARDED) {
                payloads.remove(item);
                dispatchedStates.remove(item);
                cache.release(item);
            }
        }
        if (item.isStopped()) {
            payload.removeSession(session);
        }
        // The listener was read under the lock, so one set or cleared after that is not seen by
        // this call.
        if (changed && target != null) {
            payload.notifySession(target);
        }
    }

    /** Stops the store: its listener is let go and its running items are interrupted. */
    public void stop() {
        List<BookItem> all;
        synchronized (this) {
            // The listener is cleared first so later dispatches tell no one. The runners are
            // copied so they are interrupted outside the lock.
            listener = null;
            all = new ArrayList<>(payloads.values());
        }
        for (BookItem payload : all) {
            payload.interrupt();
        }
    }

    /**
     * add and get run under one lock, so the runner returned is the one stored.
     */
    private synchronized BookItem payloadOf(Item item) {
        add(item);
        return payloads.get(item);
    }
}
