/*
 * Contract for loading a URL and reporting its start and end to a listener.
 */
package app.book.model;

public interface PageLoader {
    void load(String url, Listener listener);

    public interface Listener {
        void onLoadStart(PageLoader loader);
        void onLoadEnd(PageLoader loader);
    }
}
