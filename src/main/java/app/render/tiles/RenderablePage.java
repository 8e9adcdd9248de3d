package app.render.tiles;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * One picture page of a document: its size and how it draws itself.
 */
public interface RenderablePage {

    /** Draws the page into the rectangle; false when it cannot (its picture is not at hand). */
    boolean draw(Canvas canvas, Rect rect);

    int getWidth();

    int getHeight();

    String getName();

    String getTitle();

    String getSubtitle();

    /** Whether the page's picture is at hand. */
    boolean isVisible();

    /** The lines a page shows in place of a picture it could not draw. */
    default String[] getMessage() {
        // A new two-line array on each call, holding whatever getTitle() and getSubtitle() return.
        return new String[] {getTitle(), getSubtitle()};
    }
}
