/*
 * Gesture listener SwipeUpHandler casts to; onSwipeUp reports a detected upward swipe.
 */
package app.core.reader.view.page.touch;

import app.core.ui.scroll.GestureListener;

public interface SwipeUpListener extends GestureListener {

    void onSwipeUp();
}
