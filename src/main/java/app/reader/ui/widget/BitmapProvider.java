package app.reader.ui.widget;

import android.graphics.Bitmap;

/**
 * Draws a cover for a book that has none: from the book's file (its title page), with the author's name.
 */
public interface BitmapProvider {
    Bitmap createBitmap(String source, Bitmap.Config config, String author);
}
