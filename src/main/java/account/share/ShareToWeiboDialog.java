/*
 * Weibo share dialog built on ShareDialog2. It inflates its own content into the base frame,
 * prefills the input box, and loads a preview image with Glide each time it is shown. loadBitmap
 * produces no bitmap: it opens the progress dialog and reports success with a null bitmap at once,
 * so the share goes ahead without an image.
 */
package account.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.TimeFormatter;
import app.reader.res.R;

public class ShareToWeiboDialog extends ShareDialog2 {

    /** 分享输入框初始显示的文字 */
    private final String imageUrl;

    /** 分享封面图片ImageView */
    private ImageView shareImage;

    public ShareToWeiboDialog(Activity activity, String description,
            String sourceUrl, String imageUrl, TextSelection.ShareResultListener listener) {
        super(activity, description, sourceUrl, listener);
        this.imageUrl = imageUrl;
        initView();
    }

    @Override
    protected void setupContent(View v) {
        // The inflated view is attached to this frame, so the lookups that follow can search the
        // whole dialog.
        FrameLayout content = (FrameLayout) v
                .findViewById(R.id.account__third_share_view__share_content);
        LayoutInflater.from(getContext()).inflate(
                R.layout.share__share_event_to_weibo_dialog_view, content,
                true);

        inputView = (EditText) findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);
        shareImage = (ImageView) findViewById(R.id.share__share_book_to_weibo_dialog_view__image);
        // Prefills the input with the imageUrl field, which holds the fourth constructor argument.
        inputView.setText(imageUrl);
        sendButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The keyboard is hidden before the content is shared.
                        TimeFormatter.hideKeyboard(getContext(), inputView);
                        shareContent();
                    }
                });
    }

    protected void loadImage(ImageView imageView) {
        // Loads the sourceUrl value into the image; using the application context keeps the load
        // from being tied to the activity's lifecycle.
        Glide.with(getContext().getApplicationContext()).load(sourceUrl)
                .into(imageView);
    }

    @Override
    protected void loadBitmap(BitmapCallback callback) {
       // Opens the dialog only when it is not already showing, so repeated calls do not stack
       // dialogs.
       if (!progressDialog.isShowing()) {
            progressDialog.open(new AdEventSource.OnCancelListener() {
                @Override
                public void onCancel(AdEventSource popup) {
                    // A cancel that comes after the share has finished is ignored. Otherwise the
                    // dismissed flag is cleared, the send button is enabled again, and the client
                    // is told the share was cancelled.
                    if (sinaClient.isShareFinish()) {
                        return;
                    }
                    dismissed = false;
                    sendButton.setEnabled(true);
                    sinaClient.updateShareCancel();
                }
            });
       }
       // Called at once with a null bitmap and false.
       callback.onSuccess(null, false);
    }

    @Override
    public void show() {
        super.show();
        // The image is loaded after super.show, on every show.
        loadImage(shareImage);
    }

}
