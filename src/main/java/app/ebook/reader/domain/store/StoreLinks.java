/*
 * Builds store page URLs by appending path segments and query parameters to the base URL, which is
 * read from AppConfig on every call.
 */
package app.ebook.reader.domain.store;

import android.net.Uri;

import app.api.book.AppConfig;

/**
 * The store's page addresses for its books and items, on the configured server.
 */
public class StoreLinks {
    private static final StoreLinks instance = new StoreLinks();

    public static StoreLinks getInstance() {
        return instance;
    }

    public String getBookUrl(String bookId, String source) {
        return Uri.parse(AppConfig.get().getBaseUrl()).buildUpon().appendPath("book").appendPath(bookId)
                .appendQueryParameter("source", source).build().toString();
    }

    /**
     * The path is kind then item id; for example, kind "topic", item "9" and page 2 give
     * base/topic/9?page=2&source=… with each segment encoded by Uri.Builder.
     */
    public String getItemUrl(String kind, int page, String itemId, String source) {
        return Uri.parse(AppConfig.get().getBaseUrl()).buildUpon().appendPath(kind).appendPath(itemId)
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("source", source).build().toString();
    }
}
