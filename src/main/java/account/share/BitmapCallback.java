/*
 * Receives a loaded bitmap with a crop flag, or a load failure.
 */
package account.share;

import android.graphics.Bitmap;

public interface BitmapCallback {

    public void onSuccess(Bitmap bitmap, boolean needCrop);

    public void onFailure();

}
