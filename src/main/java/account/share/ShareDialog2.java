/*
 * An abstract dialog that posts the user's text plus a bitmap through an OAuth client. The
 * constructor reads whether a token is already bound and prepares a progress dialog. initView
 * inflates the shared layout, wires the cancel button and hands the view to setupContent.
 * shareContent checks the network and authorizes first when no token is bound. It then builds the
 * text, asks the subclass for a bitmap through loadBitmap, and uploads it. Each outcome sets
 * resultCode and resultMessage, which dismiss later reports to the callback or shows as a toast.
 */
package account.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.duokan.reader.ReaderEnv;

import app.core.reader.domain.account.oauth.OauthHelper;
import app.core.reader.domain.account.oauth.SinaAccount;
import app.reader.core.ui.ReaderFeature;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.ToastUtil;
import app.reader.util.CommonUtils;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;
import framework.page.FeatureHost;

public abstract class ShareDialog2 extends AdEventSource {
    /**
     * Checked first in dismiss; while it is true, dismiss does nothing.
     */
    protected boolean dismissed = false;
    protected View sendButton;
    protected EditText inputView;
    private final TextSelection.ShareResultListener callback;
    /**
     * Starts from the stored binding and becomes true after OAuth succeeds; shareContent
     * authorizes first while it is false.
     */
    private boolean hasAccessToken;
    protected final String sourceUrl;
    private final String extraText;
    protected ProgressDialog2 progressDialog;
    protected OauthHelper sinaClient;
    private SinaAccount sinaAccount;
    // 0 = succeeded, 1 = failed, anything else = cancelled
    private int resultCode = 2;
    /**
     * Paired with the default code 2, so closing the dialog without sending reports a
     * cancellation.
     */
    private String resultMessage = getContext().getString(AppResources.StringRes.share_cancel);

    private void authorizeThenShare() {
        // On success, shareContent runs again now that the token flag is set. Failures only show a
        // toast and leave the dialog open.
        sinaClient.oauth(new OauthHelper.OauthListener() {
            @Override
            public void onGetUserNameFailed() {
                ToastUtil.makeText(getContext(), AppResources.StringRes.account_get_name_failed, 0).show();
            }

            @Override
            public void onOauthFailed(String message) {
                if (TextUtils.isEmpty(message)) {
                    message = getContext().getString(AppResources.StringRes.account_failed);
                }
                ToastUtil.makeText(getContext(), message, 0).show();
            }

            @Override
            public void onOauthSuccess() {
                hasAccessToken = true;
                shareContent();
            }
        });
    }

    /**
     * Returns an empty string when the subclass has no input view.
     */
    protected String getInputText() {
        if (inputView != null) {
            return inputView.getText().toString();
        }
        return "";
    }

    protected abstract void setupContent(View view);

    protected abstract void loadBitmap(BitmapCallback callback);

    public ShareDialog2(Activity context, String extraText, String sourceUrl, TextSelection.ShareResultListener callback) {
        super(context);
        this.callback = callback;
        this.extraText = extraText;
        this.sourceUrl = sourceUrl;
        this.sinaAccount = SinaAccount.getInstance();
        this.sinaClient = new OauthHelper(context);
        // This activation is undone by onDeactive in dismiss.
        this.sinaClient.onActive();
        this.hasAccessToken = sinaAccount.isBindAccessToken(context, Strings.decode(""));
        this.progressDialog = new ProgressDialog2(getActivity());
        progressDialog.setCancelOnBack(true);
        progressDialog.setCancelOnTouchOutside(false);
        progressDialog.setMessage(getActivity().getString(AppResources.StringRes.general__shared__sending));
        // Resizing for the soft input matters because show() opens the keyboard for inputView.
        setCancelOnTouchOutside(false);
        setResizeForSoftInput(true);
    }

    protected void initView() {
        View contentView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.account__third_share_view_v4, null);
        // The HD layout gets an 8 dp rounded background.
        if (ReaderEnv.get().forHd()) {
            int radii = DisplayUtils.dpToPx(getContext(), 8.0f);
            contentView.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(getContext().getResources().getColor(AppResources.ColorRes.general__shared__fefaf8)), radii));
        }

        setContentView(contentView);

        // Outside the HD layout, the top padding also adds the theme's header padding.
        contentView.findViewById(AppResources.IdRes.account__third_share_view__btns)
                .setPadding(DisplayUtils.dpToPx(getContext(), 15.0f)
                        , DisplayUtils.dpToPx(getContext(), 10.0f) + (ReaderEnv.get().forHd() ? 0 :
                                FeatureHost.get(getContext()).queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop())
                        , DisplayUtils.dpToPx(getContext(), 15.0f)
                        , DisplayUtils.dpToPx(getContext(), 10.0f));

        ((TextButton) contentView.findViewById(AppResources.IdRes.account__third_share_view__third_name)).setText(getContext().getString(AppResources.StringRes.share_name_sina));

        contentView.findViewById(AppResources.IdRes.account__third_share_view__cancel).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton = contentView.findViewById(AppResources.IdRes.account__third_share_view__send);
        setupContent(contentView);
    }

    protected void shareContent() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            ToastUtil.makeText(getContext(), AppResources.StringRes.report_no_network_error, 0).show();
        } else if (!this.hasAccessToken) {
            authorizeThenShare();
        } else {
            String shareText = getInputText();
            // Texts over 140 characters are cut to 136 plus a suffix.
            if (shareText.length() > 140) {
                shareText = shareText.substring(0, 136) + Strings.decode("");
            }
            if (!TextUtils.isEmpty(extraText)) {
                shareText = shareText + Strings.decode("") + extraText;
            }
            // A final copy is needed because the anonymous callbacks below capture it.
            final String finalShareText = shareText;
            loadBitmap(new BitmapCallback() {
                @Override
                public void onFailure() {
                    ToastUtil.makeText(getContext(), AppResources.StringRes.sina_gen_bitmap_fail, 0).show();
                    // Re-enables send so the user can try again after a bitmap failure.
                    sendButton.setEnabled(true);
                }

                @Override
                public void onSuccess(final Bitmap bitmap, final boolean shouldRecycle) {
                    sinaClient.update(finalShareText, bitmap, sourceUrl, new OauthHelper.UpdateListener() {
                        @Override
                        public void onUpdateOk() {
                            progressDialog.dismiss();
                            // The success code and message must be set before dismiss(), because
                            // dismiss reports whatever is stored.
                            resultCode = 0;
                            resultMessage = getContext().getString(AppResources.StringRes.sina_send_sucess);
                            dismiss();
                            // The bitmap is recycled only after the upload finishes and only when
                            // the loader marked it shouldRecycle; all three outcomes follow this
                            // rule.
                            if (bitmap != null && !bitmap.isRecycled() && shouldRecycle) {
                                bitmap.recycle();
                            }
                        }

                        @Override
                        public void onUpdateError() {
                            progressDialog.dismiss();
                            ToastUtil.makeText(getContext(), AppResources.StringRes.sina_send_failed, 0).show();
                            // The dialog stays open with code 2, and send is enabled again for a
                            // retry.
                            sendButton.setEnabled(true);
                            if (bitmap != null && !bitmap.isRecycled() && shouldRecycle) {
                                bitmap.recycle();
                            }
                        }

                        @Override
                        public void onUpdateCancel() {
                            if (bitmap != null && !bitmap.isRecycled() && shouldRecycle) {
                                bitmap.recycle();
                            }
                        }
                    });
                }
            });
            // Send is disabled right after the bitmap request starts so repeated taps do not start
            // a second upload; the bitmap failure and upload error callbacks enable it again.
            this.sendButton.setEnabled(false);
        }
    }

    @Override
    public void dismiss() {
        if (this.dismissed) {
            return;
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        if (this.sinaClient != null) {
            this.sinaClient.onDeactive();
        }
        // Code 0 calls onSucceed, 1 calls onFailed and any other value calls onCancelled, each
        // with the stored message.
        if (this.callback != null) {
            if (resultCode == 0) {
                this.callback.onSucceed(resultMessage);
            } else if (resultCode == 1) {
                this.callback.onFailed(resultMessage);
            } else {
                this.callback.onCancelled(resultMessage);
            }
        } else {
            // Without a callback, the result message is shown as a toast.
            ToastUtil.makeText(getContext(), resultMessage, 0).show();
        }
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
        DisplayUtils.showSoftInput(this.inputView);
    }
}
