package account.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A preview dialog for a bitmap that is already loaded. The image view gets that bitmap, and each
 * bitmap request is answered at once.
 */
class ShareImageDialog extends ShareToWeiboDialog {
    final Bitmap bitmap;
    final LoadTask loadTask;

    ShareImageDialog(LoadTask task, Activity context, String title,
                     String authorName, String showInfo, TextSelection.ShareResultListener listener,
                     Bitmap bitmap) {
        super(context, title, authorName, showInfo, listener);
        loadTask = task;
        this.bitmap = bitmap;
    }

    @Override
    protected void loadImage(ImageView target) {
        target.setImageBitmap(bitmap);
    }

    @Override
    protected void loadBitmap(BitmapCallback callback) {
        // The progress dialog opens only if it is not already showing. Its cancel handler is
        // attached each time it opens.
        if (!progressDialog.isShowing()) {
            progressDialog.open(new ShareImageDialogCancelListener(this));
        }
        // The answer is synchronous, and needCrop is always true.
        callback.onSuccess(bitmap, true);
    }
}
