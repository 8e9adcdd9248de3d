/*
 * Finishes a share once its bitmap is ready, by posting the dialog's text, the bitmap and the
 * share info's image URL through the dialog's OAuth helper. It then closes the loading dialog and
 * reports the result with a toast. On success it also dismisses the dialog and notifies its
 * callback. On failure it re-enables the send button so the same text can be sent again.
 */
package account.share;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.reader.domain.account.oauth.OauthHelper;
import app.main.res.R;

class SinaShareResultListener implements ShareResultListener {
    final ThirdShareDialog dialog;
    final String text;

    SinaShareResultListener(ThirdShareDialog dialog, String text) {
        this.dialog = dialog;
        this.text = text;
    }

    @Override
    public void onBitmapReady(final Bitmap bitmap, final boolean needRecycle) {
        dialog.shareHelper.update(text, bitmap, dialog.shareInfo.imageUrl, new OauthHelper.UpdateListener() {
            @Override
            public void onUpdateOk() {
                dialog.loadingDialog.dismiss();
                Toast.makeText(dialog.getActivity(), R.string.sina_send_sucess, Toast.LENGTH_LONG).show();
                dialog.dismiss();
                dialog.notifyCallback(dialog.shareType);
                // Recycles only when the producer marked the bitmap as its own (needRecycle true),
                // and only after the update has finished; a borrowed bitmap is left intact.
                if (bitmap != null && !bitmap.isRecycled() && needRecycle) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onUpdateError() {
                dialog.loadingDialog.dismiss();
                Toast.makeText(dialog.getActivity(), dialog.getActivity().getString(R.string.sina_send_failed), Toast.LENGTH_LONG).show();
                dialog.sendButton.setEnabled(true);
                // The failure path recycles under the same ownership check, because the dialog
                // stays open and the bitmap is not reused.
                if (bitmap != null && !bitmap.isRecycled() && needRecycle) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onUpdateCancel() {

            }
        });
    }

    /**
     * Runs when no bitmap could be produced. A null or empty msg falls back to the generic failure
     * string, and the dialog stays open with sending re-enabled.
     */
    @Override
    public void onShareError(String msg) {
        dialog.loadingDialog.dismiss();
        Toast.makeText(dialog.getActivity(),
                TextUtils.isEmpty(msg) ? dialog.getActivity().getString(R.string.sina_send_failed) : msg,
                Toast.LENGTH_LONG).show();
        dialog.sendButton.setEnabled(true);
    }
}
