/*
 * No-op ViewHandler that ViewHandlerFactory returns when privacy agreement is absent. Every setter
 * and lifecycle call does nothing, numeric getters return 0, and isReady returns false.
 */
package app.reader.core.ui.reading.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.book.model.BookItem;
import app.reader.core.ui.reading.AdViewListener;

class NullViewHandler implements ViewHandler {
    @Override
    public void setTitle(final String title) {
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setAnnotationCallback(final BookItem book) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void setCallback(final AdViewListener callback) {
    }

    @Override
    public View createView(final Context context, final ViewGroup parent, final String[] pathHint, final int mode, final boolean agreed) {
        // Returns null, so callers of createView get no view from this handler.
        return null;
    }

    @Override
    public void attachView(final View view) {
    }

    @Override
    public int getZoomLevel() {
        return 0;
    }

    @Override
    public void setFilePath(final String filePath) {
    }

    @Override
    public void setVisiblePage(final int pageIndex) {
    }

    @Override
    public void setSearchQuery(final String query) {
    }

    @Override
    public int getScrollPosition() {
        return 0;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public void detach() {
    }

    @Override
    public int getViewMode() {
        return 0;
    }

    @Override
    public int getRotation() {
        return 0;
    }
}
