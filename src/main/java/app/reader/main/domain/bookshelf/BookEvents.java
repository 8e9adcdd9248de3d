package app.reader.main.domain.bookshelf;

import app.book.model.PageRange;

/** The shelf's changes as its listeners hear them: each change of the shelf's books. */
public class BookEvents {
    private static final BookEvents INSTANCE = new BookEvents();

    public interface Listener {
        void onChanged();
    }

    public static BookEvents getInstance() {
        return INSTANCE;
    }

    /**
     * Each call wraps the listener in a new Runnable that is not kept. This class offers no
     * removal, and a listener added twice is wrapped twice.
     */
    public void addListener(final Listener listener) {
        PageRange.getInstance().addListener(new Runnable() {
            @Override
            public void run() {
                listener.onChanged();
            }
        });
    }
}
