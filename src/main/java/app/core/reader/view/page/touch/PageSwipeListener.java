/*
 * State and callbacks for PageSwipeHandler: the flipped flag it reads and sets, swipe start and
 * moves, and taps while flipped.
 */
package app.core.reader.view.page.touch;

import android.graphics.PointF;
import android.view.View;

import app.core.ui.scroll.GestureHandler;

public interface PageSwipeListener {
    void setFlipped(boolean flipped);

    boolean isFlipped();

    void onSwipeStart();

    void onSwipeMove(float x, float y);

    void onTap(GestureHandler handle, View view, PointF ppoint);
}
