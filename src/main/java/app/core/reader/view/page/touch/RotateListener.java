/*
 * Listener type RotateHandler requires; it receives each computed rotation value.
 */
package app.core.reader.view.page.touch;

import app.core.ui.scroll.GestureListener;

public interface RotateListener extends GestureListener {
    void onRotate(float degree);
}
