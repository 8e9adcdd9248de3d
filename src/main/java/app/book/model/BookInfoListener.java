package app.book.model;

import app.api.book.AppConfig;

/**
 * What hears about the shelf's books: a record that follows the app's settings.
 */
public class BookInfoListener {

    /** A record that hears the app's settings change. */
    public abstract static class AppConfigListener {
        /**
         * This does nothing by default, so subclasses override it only when they care.
         */
        public void onChange(AppConfig config) {
        }
    }

    /** What hears a shelf book's state change (its download, its file). */
    public interface Listener {
        void onStateChanged(BookItem book);
    }
}
