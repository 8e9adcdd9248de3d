/*
 * Operations ViewHandlerFactory's handlers provide: create and attach a view, take a callback,
 * file path, search query, visible page, title and book, report page, scroll, zoom, rotation and
 * mode values, and detach.
 */
package app.reader.core.ui.reading.ad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.book.model.BookItem;
import app.reader.core.ui.reading.AdViewListener;

public interface ViewHandler {
    /**
     * May return null, as NullViewHandler does.
     */
    View createView(Context context, ViewGroup parent, String[] pathHint, int mode, boolean agreed);

    void attachView(View container);

    void setCallback(AdViewListener callback);

    void setFilePath(String filePath);

    int getCurrentPage();

    void setSearchQuery(String query);

    void setVisiblePage(int pageIndex);

    boolean isReady();

    int getScrollPosition();

    void setAnnotationCallback(BookItem book);

    int getPageCount();

    void setTitle(String title);

    void detach();

    int getViewMode();

    int getRotation();

    int getZoomLevel();
}
