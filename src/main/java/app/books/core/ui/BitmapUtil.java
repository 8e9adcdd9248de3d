package app.books.core.ui;

import android.graphics.Bitmap;

/** Bitmaps made where memory may run short: null rather than an error. */
public class BitmapUtil {
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
