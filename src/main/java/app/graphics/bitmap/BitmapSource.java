/*
 * Single-method callback that produces a bitmap, so decodeWithRetry can run the same decode again.
 */
package app.graphics.bitmap;

import android.graphics.Bitmap;

interface BitmapSource {
    Bitmap produce();
}
