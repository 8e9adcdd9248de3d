/*
 * Adapts shelf listeners to PageRange's Runnable listeners. Each added listener is wrapped in a
 * Runnable that calls onChanged, and the map keeps that wrapper so that removeListener can hand
 * the same Runnable back to PageRange.
 */
package app.reader.main.domain.bookshelf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.book.model.PageRange;

/** The shelf's changes as its listeners hear them: each change of the shelf's books. */
public class BookEvents {
    private static final BookEvents INSTANCE = new BookEvents();
    private final Map<Listener, Runnable> runnables = new ConcurrentHashMap<>();

    public interface Listener {
        void onChanged();
    }

    public static BookEvents getInstance() {
        return INSTANCE;
    }

    public void addListener(final Listener listener) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                listener.onChanged();
            }
        };
        runnables.put(listener, runnable);
        PageRange.getInstance().addListener(runnable);
    }

    public void removeListener(Listener listener) {
        // The map entry is removed and its Runnable is passed on in one step, which unregisters
        // the exact wrapper that addListener registered.
        PageRange.getInstance().removeListener(runnables.remove(listener));
    }
}
