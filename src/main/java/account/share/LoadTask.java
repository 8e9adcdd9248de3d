/*
 * A share page that, once active, shows a loading dialog and gets one image. It tries the URL
 * first through the inherited loadBitmap. If there is no URL or the download fails, it decodes the
 * Base64 string instead. If neither gives an image, it reports failure. A bitmap it gets either
 * opens a preview dialog or goes straight to a ShareSender. The page shares the listener, loading
 * dialog and session state with TextSelection.
 */
package account.share;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import android.util.Base64;

import app.privacy.PrivacyManager2;
import app.reader.ui.widget.ToastUtil;
import app.reader.core.util.Strings;
import app.books.reader.services.share.social.sender.ShareSender;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.reader.res.AppResources;
import framework.page.PageHost;

public class LoadTask extends TextSelection {

    private final String type;
    private final String imageUrl2;
    private final String imageBase64;

    public LoadTask(PageHost featureHost, String type,
                    String imageUrl, String imageBase64, String content,
                    ShareResultListener listener) {
        // The share type is passed as the parent's fileName, and description and showLoading are
        // empty. showPlayIcon is false, so fetched images are not resized.
        super(featureHost, type, "", "", content,
                imageUrl, false, listener);
        this.type = type;
        imageUrl2 = imageUrl;
        this.imageBase64 = imageBase64;
    }

    private void loadShareImage() {
        if (!TextUtils.isEmpty(imageUrl2)) {
            // needCrop is ignored here. Every bitmap that arrives, from either source, goes
            // through shareBitmap.
            loadBitmap(imageUrl2, new BitmapCallback() {
                public void onFailure() {
                    decodeBase64Image();
                }

                public void onSuccess(Bitmap bitmap, boolean needCrop) {
                    shareBitmap(bitmap);
                }
            });
            // Returning here keeps the Base64 path from running while the download is in flight.
            // It runs only through onFailure.
            return;
        }
        decodeBase64Image();
    }

    private void decodeBase64Image() {
        if (TextUtils.isEmpty(imageBase64)) {
            showFailure();
            return;
        }
        try {
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException, which the
            // catch below handles.
            byte[] bits = Base64.decode(imageBase64, 0);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bits, 0, bits.length);
            shareBitmap(bitmap);
        } catch (Throwable e) {
            showFailure();
        }
    }

    private void showFailure() {
        String es = getString(AppResources.StringRes.gen_bitmap_fail);
        if (listener != null) {
            listener.onFailed(es);
            // Clearing the listener means at most one outcome reaches it. It also stops
            // onActivityResumed from reporting success later.
            listener = null;
        } else {
            ToastUtil.makeText(getContext(),
                    es, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareBitmap(final Bitmap bitmap) {
        // Only the first share type shows the preview dialog; all others share directly
        final String shareType = type;
        // typeIndex stays -1 unless type equals one of the compared strings. Both -1 and any index
        // other than 0 lead to the direct share.
        int typeIndex = -1;
        switch (shareType.hashCode()) {
            case -478408322:
                if (shareType.equals(
                        Strings.orDefault(""))) {
                    typeIndex = 2;
                    break;
                }
            case 113011944:
                if (shareType.equals(
                        Strings.orDefault(""))) {
                    typeIndex = 0;
                    break;
                }
            case 1157722907:
                if (shareType.equals(
                        Strings.orDefault(""))) {
                    typeIndex = 1;
                    break;
                }
        }
        switch (typeIndex) {
            case 0:
                showShareDialog(bitmap);
                break;
            case 1:
            case 2:
            default:
                shareWithoutDialog(bitmap);
                break;
        }
    }

    private void shareWithoutDialog(Bitmap bitmap) {
        ShareSender sender = new ShareSenderBuilder().build(PrivacyManager2.getInstance());
        sender.share("", content, "", bitmap, false, type);
        // The loading dialog is dismissed only after share returns.
        dismissLoading();
        if (bitmap != null && !bitmap.isRecycled()) {
            // The bitmap is recycled as soon as share returns, so nothing may keep using its
            // pixels after that call.
            bitmap.recycle();
        }
    }

    private void showShareDialog(Bitmap bitmap) {
        // The bitmap is handed to the dialog and not recycled here. The loading dialog stays up
        // until ShareDialogShowListener closes it.
        ShareDialog2 dialog = new ShareImageDialog(this, getActivity(),
                "", "", "", listener, bitmap);
        dialog.setOnShowListener(new ShareDialogShowListener(this));
        dialog.show();
    }

    @Override
    protected void showFallback() {
    }

    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            // Each activation shows the loading dialog and starts the image load again.
            showLoadingDialog();
            loadShareImage();
        }
    }

}
