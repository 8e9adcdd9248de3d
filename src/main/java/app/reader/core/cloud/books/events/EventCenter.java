/*
 * Keeps a list of observers for each action type and hands each posted event to every observer of
 * its type through onCouponEvent. Adding and removing lock the center. A type's list is made for
 * its first observer and stays in the map after it empties.
 */
package app.reader.core.cloud.books.events;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.push.mipush.EventObserver;

/** Hands the events that push messages announce to the observers of each event. */
public class EventCenter {
    private static final EventCenter instance = new EventCenter();
    private final EnumMap<EventObserver.ActionType, CopyOnWriteArrayList<EventObserver>> observers =
            new EnumMap<>(EventObserver.ActionType.class);

    public static EventCenter getInstance() {
        return instance;
    }

    public synchronized void addObserver(EventObserver.ActionType action, EventObserver observer) {
        CopyOnWriteArrayList<EventObserver> list = observers.get(action);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            observers.put(action, list);
        }
        // An observer added twice for the same type is still told only once per event.
        list.addIfAbsent(observer);
    }

    public synchronized void removeObserver(EventObserver.ActionType action, EventObserver observer) {
        CopyOnWriteArrayList<EventObserver> list = observers.get(action);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Tells the event's observers. */
    public void post(EventObserver.ActionType action, Object object, boolean inMainThread) {
        CopyOnWriteArrayList<EventObserver> list;
        // Only the lookup holds the lock. The copy-on-write list lets observers be added or
        // removed while the loop runs, and the loop goes over the list as it was when it started,
        // without the lock held while observers run.
        synchronized (this) {
            list = observers.get(action);
        }
        if (list != null) {
            for (EventObserver observer : list) {
                observer.onCouponEvent(action, object, inMainThread);
            }
        }
    }
}
