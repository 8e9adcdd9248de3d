/*
 * Receives the page view and cell index from WordSelectHandler, together with that cell's bounds.
 */
package app.core.reader.view.page.touch;

import android.graphics.Rect;
import android.util.Pair;

import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.PageView;

public interface WordSelectListener extends GestureListener {
    void onWordSelected(Pair<PageView, Integer> data, Rect rect);
}
