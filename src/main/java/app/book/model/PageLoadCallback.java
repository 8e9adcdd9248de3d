/*
 * Receives a batch of loaded page items together with flags, a position, and markers for update,
 * cache origin and completion.
 */
package app.book.model;

import java.util.List;

import app.api.book.PageItem;

public interface PageLoadCallback {

    void onPagesLoaded(final boolean[] flags, final int position, final List<PageItem> array, final boolean isPageUpdated, boolean fromCache, boolean complete);
}
