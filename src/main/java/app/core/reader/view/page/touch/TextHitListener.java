/*
 * Receives annotation hits from TextHitHandler: the Point overload for a hit on an annotation's
 * selection range, the Rect overload for a hit on its comment rectangle.
 */
package app.core.reader.view.page.touch;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import app.core.ui.scroll.GestureListener;
import app.core.ui.scroll.GestureHandler;
import app.book.model.Note;

public interface TextHitListener extends GestureListener {
    void onHit(GestureHandler handle, final View view, Note note, final Point point);

    void onHit(GestureHandler handle, final View view, Note note, final Rect rect);
}
