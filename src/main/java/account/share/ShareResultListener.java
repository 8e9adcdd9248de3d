/*
 * Receives either the finished share bitmap, with its ownership flag, or an error message.
 */
package account.share;

import android.graphics.Bitmap;

interface ShareResultListener {
    void onBitmapReady(final Bitmap bitmap, final boolean needRecycle);
    void onShareError(String msg);
}
