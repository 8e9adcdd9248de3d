/*
 * A base page that shares text and an image and reports a single outcome to a ShareResultListener.
 * share() checks that every field is present, then shareWithImage fetches the image through
 * loadBitmap and sends it with a ShareSender. loadBitmap runs each fetch as a SessionTask and
 * keeps it in session. The loading dialog's cancel handler closes that session and sets cancelled
 * so its callbacks stay quiet. Every report clears listener. When the activity resumes, a listener
 * that is still set is told the share succeeded, and the page detaches.
 */
package account.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import app.api.book.ApiConstants;
import app.http.HttpHelper;
import app.http.SessionTask;
import app.privacy.PrivacyManager2;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.ToastUtil;
import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.core.util.Strings;
import app.books.reader.services.share.social.sender.ShareSender;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.reader.res.AppResources;
import framework.page.BasePage;
import app.core.ui.scroll.AdEventSource;
import framework.page.PageHost;
import app.books.core.ui.BitmapUtil;

public abstract class TextSelection extends SwipeBackPage {

    /**
     * Sent as the last argument of sender.share, and LoadTask fills it with its share type.
     */
    protected String fileName;
    /**
     * Sent as the share URL in shareWithImage.
     */
    protected String description;
    /**
     * Sent as the share title in shareWithImage.
     */
    protected String showLoading;
    protected String content;
    protected String imageUrl;
    protected boolean showPlayIcon;
    /**
     * Set to null after the first success, failure or cancel it receives, so later events fall
     * back to toasts or nothing.
     */
    protected ShareResultListener listener;
    /**
     * The most recent image request. Each loadBitmap call replaces it, and the cancel handler
     * reads it.
     */
    protected SessionTask session;
    /**
     * Set by the cancel handler to silence the session callbacks, and cleared again in
     * onSessionClosed.
     */
    protected boolean cancelled = false;
    private ProgressDialog2 loadingDialog;

    public TextSelection(PageHost pageHost, String fileName,
                            String description, String showLoading, String content,
                            String imageUrl, boolean showPlayIcon, ShareResultListener listener) {
        super(pageHost);
        this.fileName = fileName;
        this.description = description;
        this.showLoading = showLoading;
        this.content = content;
        this.imageUrl = imageUrl;
        this.showPlayIcon = showPlayIcon;
        this.listener = listener;
    }

    protected abstract void showFallback();

    protected void loadBitmap(final String url, final BitmapCallback callback) {
        session = new SessionTask(ApiConstants.SESSION_CONFIG) {
            Bitmap image = null;

            @Override
            protected void onSessionTry() throws Exception {
                HttpHelper http = new HttpHelper(this);
                // The fetched image is returned to the callback as is, unless the play-icon
                // overlay below replaces it.
                image = http.fetchBitmap(url);
                if (showPlayIcon) {
                    // Scale the image into a fixed-size bitmap and overlay a play icon
                    Bitmap newbmp = BitmapUtil.createBitmap(135, 135, Bitmap.Config.ARGB_8888);
                    // If the 135x135 bitmap cannot be created, the fetched image is kept at its
                    // own size and gets no icon.
                    if (newbmp != null) {
                        Canvas canvas = new Canvas(newbmp);
                        // A null source rect draws the whole image, scaled into the full 135x135
                        // target.
                        canvas.drawBitmap(image, null, new Rect(0, 0, newbmp.getWidth(),
                                newbmp.getHeight()), null);
                        // The original is recycled once it has been drawn, and from here on only
                        // the new bitmap is used.
                        image.recycle();
                        image = newbmp;
                        Drawable d = getResources().getDrawable(AppResources.DrawableIds.audio__audio_player_view__share_play);
                        // Insetting by 36 on each side gives the icon 135 - 72 = 63 pixels square,
                        // centered.
                        d.setBounds(36, 36, newbmp.getWidth()
                                - 36, newbmp.getHeight() - 36);
                        d.draw(canvas);
                    }
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (cancelled) {
                    return;
                }
                if (image != null) {
                    callback.onSuccess(image, true);
                } else {
                    // A null image is treated as a failure, which still goes through the cancelled
                    // check.
                    onSessionFailed();
                }
            }

            @Override
            protected void onSessionClosed() {
                // Clearing the flag here keeps a cancel from silencing the next request.
                cancelled = false;
            }

            @Override
            protected void onSessionFailed() {
                if (cancelled) {
                    return;
                }
                callback.onFailure();
            }
        };
        session.open();
    }

    protected void share() {
        showLoadingDialog();
        // All four fields must be non-empty. If any is empty, showFallback runs with the loading
        // dialog still showing, and the subclass has to deal with it.
        if (TextUtils.isEmpty(showLoading)
                || TextUtils.isEmpty(content)
                || TextUtils.isEmpty(imageUrl)
                || TextUtils.isEmpty(description)) {
            showFallback();
            return;
        }
        shareWithImage();
    }

    protected void shareWithImage() {
        // When called from share(), imageUrl is already known to be non-empty. The check matters
        // only for direct calls, since the method is protected.
        loadBitmap(imageUrl != null && !TextUtils.isEmpty(imageUrl)
                ? imageUrl : Strings.orDefault(""), new BitmapCallback() {
            public void onFailure() {
                dismissLoading();
                String es = getString(AppResources.StringRes.gen_bitmap_fail);
                if (listener != null) {
                    listener.onFailed(es);
                    listener = null;
                } else {
                    ToastUtil.makeText(getContext(),
                            es, Toast.LENGTH_SHORT
                    ).show();
                }
            }

            public void onSuccess(Bitmap bitmap, boolean needCrop) {
                try {
                    ShareSender sender = new ShareSenderBuilder().build(PrivacyManager2.getInstance());
                    String realUrl = "";
                    if (!TextUtils.isEmpty(description)) {
                        realUrl = description;
                    } else {
                        realUrl = Strings.orDefault("");
                    }
                    sender.share(
                            TextUtils.isEmpty(showLoading) ? Strings
                                    .orDefault("") : showLoading,
                            content != null && !TextUtils.isEmpty(content) ? content
                                    : Strings.orDefault(""), realUrl, bitmap,
                            true, fileName);
                } catch (Throwable e) {
                } finally {
                    dismissLoading();
                }
                // Recycling depends on needCrop, and loadBitmap always passes true, so fetched
                // bitmaps are freed after sharing.
                if (bitmap != null && !bitmap.isRecycled() && needCrop) {
                    bitmap.recycle();
                }
            }
        });
    }

    protected void showLoadingDialog() {
        // Created on first use and reused by later calls.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(
                    getActivity());
            // Back cancels the dialog and runs the handler below. Touching outside does not.
            loadingDialog.setCancelOnBack(true);
            loadingDialog.setCancelOnTouchOutside(false);
            loadingDialog.setMessage(getActivity().getString(
                    AppResources.StringRes.general__shared__hard_working));
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.open(new AdEventSource.OnCancelListener() {
                @Override
                public void onCancel(AdEventSource dialog) {
                    // The cancel acts only while a session exists, is open and is unfinished. In
                    // any other case the dialog just closes.
                    if (session == null || session.getIsClosed()
                            || session.getSessionState() != SessionTask.SessionState.UNFINISHED) {
                        return;
                    }
                    // Set before close so that any session callback running after the cancel
                    // returns without reporting.
                    cancelled = true;
                    session.close();
                    String cancelled = getString(
                            AppResources.StringRes.share_cancel
                    );
                    if (listener != null) {
                        listener.onCancelled(cancelled);
                        listener = null;
                    } else {
                        ToastUtil.makeText(getContext(),
                                cancelled, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    protected void dismissLoading() {
        // Still null if showLoadingDialog was never called.
        if (loadingDialog == null) {
            return;
        }
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();
        // A resume while the listener is still set counts as success, and the page detaches
        // whether or not it reported.
        if (listener != null) {
            listener.onSucceed(getString(
                    AppResources.StringRes.share_succeed
            ));
            listener = null;
        }
        requestDetach();
    }

    protected boolean onRequestDetach(BasePage basePage) {
        if (!super.onRequestDetach(basePage)) {
            // When the parent refuses, the method still returns true, without detaching.
            return true;
        }
        // Detaches only when no popups remain open. The method always returns true.
        if (getPopupCount() < 1) {
            requestDetach();
        }
        return true;
    }

    /**
     * Each listener hears one of these calls at most, because whoever reports it clears the
     * reference.
     */
    public static interface ShareResultListener {
        public void onSucceed(String result);

        public void onFailed(String reason);

        public void onCancelled(String cancelled);
    }

}
