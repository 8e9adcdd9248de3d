/*
 * Shows a share dialog for one target service. It inflates an editable share text, a preview of
 * the content (book card, quoted text or image) and, for text-like shares of a BookItem, a
 * checkbox whose state is kept in reading prefs. Sending runs doShare, then dispatchShare, which
 * gets a bitmap in one of two ways: it downloads the share image or book cover in a SessionTask,
 * or it renders a ShareCardView off screen. The bitmap then goes to a ShareResultListener that
 * sends it through ShareSenderBuilder, closes the loading dialog and notifies the ShareCallback.
 * The sharing flag is set while a bitmap is being produced, and dismiss() returns early until it
 * clears. The OAuth helper is activated in the constructor and deactivated in dismiss().
 */
package account.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.duokan.reader.ReaderEnv;

import app.reader.util.CommonUtils;
import framework.page.FeatureHost;
import app.core.ui.scroll.DisplayUtils;
import app.main.core.ui.MaxHeightScrollView;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.graphics.bitmap.BitmapUtils;
import app.http.HttpHelper;
import app.http.SessionTask;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.core.reader.domain.account.oauth.SinaAccount;
import app.core.reader.domain.account.oauth.OauthHelper;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.book.model.BookItem;
import app.cloud.books.BookNote;
import app.client.reader.stats.Analytics;
import app.api.book.ApiConstants;
import app.api.book.BookInfo;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.BookCoverView;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.ui.widget.TimeFormatter;
import app.main.reader.ui.widget.LabelView;
import app.main.reader.ui.widget.ParagraphView;
import app.reader.ui.widget.ProgressDialog2;
import app.main.res.R;

public class ThirdShareDialog extends AdEventSource {

    /**
     * Called by notifyCallback with the dialog's share type, the edited text and the checkbox
     * state, only for text, comment or note shares of a BookItem.
     */
    public interface ShareCallback {
        void onShare(String shareType, String shareText, boolean isAnon);
    }

    private SinaAccount account;
    private final Activity activity;
    private final ShareCallback callback;
    private final Context context;
    private final ShareContent.ContentSource contentSource;

    /**
     * True while a bitmap is being downloaded or drawn; dismiss() does nothing while it is set, so
     * the dialog cannot close under a pending result.
     */
    boolean sharing = false;
    /**
     * Main-looper handler, so the posted card drawing, its delayed redraws and the posted listener
     * calls all run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once in the constructor; authorize() sets it true after a successful OAuth, so the
     * rerun of doShare gets past the token check.
     */
    private boolean hasAccessToken;
    /**
     * Created in initView; shown while a share is sent, closed by the listeners and by dismiss().
     */
    ProgressDialog2 loadingDialog;
    OauthHelper shareHelper;
    final String shareType;
    final ShareContent.ShareInfo shareInfo;
    EditText shareText;
    View sendButton;
    private CheckBox checkBox;

    /**
     * The fields are assigned before initView() because it reads shareInfo, contentSource and
     * shareType to build the title, the preview and the default text.
     */
    public ThirdShareDialog(final Context context, final Activity activity, final String shareType, final ShareContent.ShareInfo shareInfo, ShareContent.ContentSource contentSource, final ShareCallback callback) {
        super(activity);
        this.context = context;
        this.activity = activity;
        this.callback = callback;
        this.shareType = shareType;
        this.shareInfo = shareInfo;
        this.contentSource = contentSource;
        account = SinaAccount.getInstance();
        shareHelper = OauthHelper.create(activity, this.shareType);
        // Balanced by onDeactive() in dismiss().
        shareHelper.onActive();
        hasAccessToken = account.isBindAccessToken(activity, this.shareType);
        initView();
        setCancelOnTouchOutside(false);
    }

    private void initView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.account__third_share_view, null);
        // On HD builds the content view gets an 8dp rounded background in the shared colour.
        if (ReaderEnv.get().forHd()) {
            int round = DisplayUtils.dpToPx(getContext(), 8.0f);
            Drawable background = new ColorDrawable(getContext().getResources().getColor(R.color.general__shared__fefaf8));
            contentView.setBackgroundDrawable(new RoundedDrawable(background, round));
        }
        setContentView(contentView);
        // Button bar padding is 15dp at the sides and 10dp at the bottom. The top is 10dp plus,
        // outside HD builds, the reader theme's header top padding.
        contentView.findViewById(R.id.account__third_share_view__btns).setPadding(
                DisplayUtils.dpToPx(getContext(), 15.0f),
                DisplayUtils.dpToPx(getContext(), 10.0f) + (ReaderEnv.get().forHd() ? 0 : FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).getTheme().getHeaderPaddingTop()),
                DisplayUtils.dpToPx(getContext(), 15.0f),
                DisplayUtils.dpToPx(getContext(), 10.0f));
        LabelView titleTv = (LabelView) contentView.findViewById(R.id.account__third_share_view__third_name);
        // The title also serves as the content description; an unknown share type gives an empty
        // title.
        String shareTitle = getShareTitle();
        titleTv.setText(shareTitle);
        titleTv.setContentDescription(shareTitle);
        shareText = (EditText) contentView.findViewById(R.id.account__third_share_view__share_text);
        ((FrameLayout) contentView.findViewById(R.id.account__third_share_view__content)).addView(createContentView(), new FrameLayout.LayoutParams(-1, -2));
        // Prefills the editor and puts the cursor at its end; an empty default leaves the field as
        // inflated.
        String buildDefaultText = buildDefaultText();
        if (!TextUtils.isEmpty(buildDefaultText)) {
            shareText.setText(buildDefaultText);
            shareText.setSelection(buildDefaultText.length());
        }
        contentView.findViewById(R.id.account__third_share_view__cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ThirdShareDialog.this.dismiss();
            }
        });
        sendButton = contentView.findViewById(R.id.account__third_share_view__send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ThirdShareDialog.this.doShare();
            }
        });
        // Back and outside touches cannot close the loading dialog, so only the share flow or
        // dismiss() closes it.
        loadingDialog = new ProgressDialog2(getActivity());
        loadingDialog.setCancelOnBack(false);
        loadingDialog.setCancelOnTouchOutside(false);
        loadingDialog.setMessage(getActivity().getString(R.string.general__shared__sending));
        ShareContent.ShareType shareType = shareInfo.type;
        // The checkbox row appears only for text, comment or note shares of a BookItem. It
        // defaults to checked, and each change is written to the READING private prefs and
        // committed at once.
        if ((shareType == ShareContent.ShareType.TEXT || shareType == ShareContent.ShareType.COMMENT || shareType == ShareContent.ShareType.NOTE) && (contentSource.getContent() instanceof BookItem)) {
            findViewById(R.id.account__third_share_view__bottom).setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) findViewById(R.id.account__third_share_view__check);
            checkBox.setChecked(ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.decode(""), true));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.decode(""), b);
                    ReaderEnv.get().commitPrefs();
                }
            });
        }

        // The field is looked up for every share type; notifyCallback reads it only under the same
        // type and BookItem condition that shows the row.
        checkBox = (CheckBox) contentView.findViewById(R.id.account__third_share_view__check);
    }

    /**
     * Reports a finished share only for text, comment or note shares of a BookItem. It passes the
     * dialog's own shareType field, the current editor text and the checkbox state.
     */
    final void notifyCallback(String shareType) {
        if (callback == null) {
            return;
        }
        final ShareContent.ShareType shareInfoType = shareInfo.type;
        if ((shareInfoType == ShareContent.ShareType.TEXT || shareInfoType == ShareContent.ShareType.COMMENT || shareInfoType == ShareContent.ShareType.NOTE) && (contentSource.getContent() instanceof BookItem)) {
            callback.onShare(this.shareType, shareText.getEditableText().toString(), checkBox.isChecked());
        }
    }

    /**
     * Starts sending. When it is rerun after a successful OAuth, hasAccessToken is already true,
     * so it takes the common path instead of authorizing again.
     */
    private void doShare() {
        final ShareContent.ShareType shareInfoType = shareInfo.type;
        // With no network, a short toast is shown and nothing is sent. Because isShareDisabled()
        // holds, the dismissal is posted to the handler and runs on a later pass of the main loop.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.report_no_network_error), Toast.LENGTH_SHORT).show();
            if (isShareDisabled()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ThirdShareDialog.this.dismiss();
                    }
                });
            }
            return;
        }
        // Hides the keyboard before any loading dialog or OAuth screen appears.
        TimeFormatter.hideKeyboard((Context) getActivity(), (View) shareText);
        // shareType is compared with decoded constants. Two of them go straight to the common path
        // below, and a third is sent through its own listener and returns. Any other type needs a
        // token, otherwise authorize() runs.
        if (!shareType.equals(Strings.decode(""))) {
            String otherType = Strings.decode("");
            if (!shareType.equals(otherType)) {
                if (shareType.equals(Strings.decode(""))) {
                    loadingDialog.setMessage(getActivity().getString(R.string.general__shared__wait_for_share));
                    loadingDialog.show();
                    if (shareInfoType == ShareContent.ShareType.TEXT || shareInfoType == ShareContent.ShareType.COMMENT || shareInfoType == ShareContent.ShareType.NOTE) {
                        // Analytics are logged only for the text-like share types.
                        Analytics.getInstance().log(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                    dispatchShare(buildShareParams(), new ShareResultListener() {
                        @Override
                        public void onBitmapReady(Bitmap bitmap, boolean needR) {
                            // args[0] and args[1] default when they are missing. Unlike the common
                            // path, the last argument is a fixed decoded constant rather than
                            // shareType.
                            new ShareSenderBuilder().build(PrivacyManager2.getInstance()).share(
                                    shareInfo.args.length > 0 ? shareInfo.args[0] : Strings.decode(""),
                                    shareInfo.args.length > 1 ? shareInfo.args[1] : Strings.decode(""),
                                    shareInfo.bookId, bitmap, canShareBook(),
                                    Strings.decode(""));
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            notifyCallback(Strings.decode(""));
                            dismiss();
                            // Only a bitmap the producer created (needR true) is recycled, and
                            // only after the sender and the callback have used it.
                            if (bitmap != null && !bitmap.isRecycled() && needR) {
                                bitmap.recycle();
                            }
                        }

                        @Override
                        public void onShareError(String msg) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            Toast.makeText(getActivity(),
                                    TextUtils.isEmpty(msg) ? getActivity().getString(R.string.share_failed) : msg,
                                    Toast.LENGTH_LONG).show();
                            // The error closes the dialog outright. Every producer has cleared
                            // sharing or never set it by this point, so dismiss() goes through.
                            ThirdShareDialog.this.dismiss();
                        }
                    });
                    return;
                }
                // Without a token, OAuth runs first and nothing is sent yet; success calls
                // doShare() again.
                if (!hasAccessToken) {
                    authorize();
                    return;
                }
            }
        }
        // Common path: show the wait message, log the text-like types, then build the card params
        // and dispatch.
        loadingDialog.setMessage(getActivity().getString(R.string.general__shared__wait_for_share));
        loadingDialog.show();
        if (shareInfoType == ShareContent.ShareType.TEXT || shareInfoType == ShareContent.ShareType.COMMENT || shareInfoType == ShareContent.ShareType.NOTE) {
            Analytics.getInstance().log(Strings.decode(""), Strings.decode(""), Strings.decode(""));
        }
        dispatchShare(buildShareParams(), new ShareResultListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap, boolean needR) {
                // Sends the bitmap with args[0], args[1] (each empty when missing), the book id,
                // whether a cover-based book share applies, and this dialog's shareType.
                new ShareSenderBuilder().build(PrivacyManager2.getInstance()).share(
                        shareInfo.args.length > 0 ? shareInfo.args[0] : Strings.decode(""),
                        shareInfo.args.length > 1 ? shareInfo.args[1] : Strings.decode(""),
                        shareInfo.bookId, bitmap, canShareBook(),
                        shareType);
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                notifyCallback(Strings.decode(""));
                // Called after the producer reset sharing, so it really closes the dialog and
                // deactivates the OAuth helper.
                dismiss();
                // shareInfo.bitmap is handed over with needR false, so it survives for the image
                // preview, which still shows it.
                if (bitmap != null && !bitmap.isRecycled() && needR) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onShareError(String msg) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(getActivity(),
                        TextUtils.isEmpty(msg) ? getActivity().getString(R.string.share_failed) : msg,
                        Toast.LENGTH_LONG).show();
                ThirdShareDialog.this.dismiss();
            }
        });
    }

    /**
     * True only for BOOK shares that have both a book id and a non-empty cover URL; in that case
     * dispatchShare downloads the cover instead of drawing a card.
     */
    private boolean canShareBook() {
        return shareInfo.type == ShareContent.ShareType.BOOK
                && !TextUtils.isEmpty(shareInfo.bookId)
                && !TextUtils.isEmpty(getCoverUrl());
    }

    /**
     * instanceof is false for null, so null or other content types give the empty string.
     */
    private String getCoverUrl() {
        String url = "";
        Object content = contentSource.getContent();
        if (content instanceof BookItem) {
            url = ((BookItem) content).getCoverUri();
        } else if (content instanceof BookInfo) {
            url = ((BookInfo) content).getCoverUri();
        } else if (content instanceof BookNote) {
            url = ((BookNote) content).getBookCoverUrl();
        }
        return url;
    }

    /**
     * Builds a text of limited length for text, comment and note shares, fitting the user's
     * comment and the quoted passage into one of three templates.
     */
    private String buildShareText() {
        int i;
        String trim = shareText.getEditableText().toString();
        // Book, bitmap, statistics and any other types return the edited text unchanged.
        switch (shareInfo.type) {
            case BOOK:
            case BITMAP:
            case STATISTICS:
                return trim;
            case TEXT:
            case COMMENT:
            case NOTE:
                String str = "";
                // str2 is args[2] and str is args[0]; each is empty when it is missing.
                String str2 = shareInfo.args.length > 2 ? shareInfo.args[2] : str;
                if (shareInfo.args.length > 0) {
                    str = shareInfo.args[0];
                }
                // Budget: 140 minus the length of the template2 pattern itself and of a non-empty
                // str, then minus 7, floored at 0. For example, a 30-char pattern and a 13-char
                // str give max = 140 - 30 - 13 - 7 = 90.
                int length = 140 - getContext().getString(R.string.share__comment_template2).length();
                if (!TextUtils.isEmpty(str)) {
                    length -= str.length();
                }
                int max = Math.max(0, length - 7);
                // With no user text, only the passage is cut to max, with a decoded suffix added,
                // and it is wrapped in decoded quote marks for template1.
                if (TextUtils.isEmpty(trim)) {
                    if (str2.length() > max) {
                        str2 = str2.substring(0, max) + Strings.decode("");
                    }
                    return String.format(getContext().getString(R.string.share__comment_template1), Strings.decodeAlternate("") + str2 + Strings.decodeAlternate(""), str);
                }
                // A comment longer than max is cut to max with a suffix, and the passage is
                // dropped (template3 takes only the comment and str).
                if (trim.length() > max) {
                    return String.format(getContext().getString(R.string.share__comment_template3),
                            trim.substring(0, max) + Strings.decode(""), str);
                }
                // Otherwise the passage gets the remaining room. With max 90 and a 60-char
                // comment, i = 30, so a 50-char passage keeps its first 30 chars plus the suffix.
                i = max - trim.length();
                if (str2.length() > i) {
                    str2 = str2.substring(0, i) + Strings.decode("");
                }
                return String.format(getContext().getString(R.string.share__comment_template2), trim,
                        Strings.decodeAlternate("") + str2 + Strings.decodeAlternate(""), str);
            default:
                return trim;
        }
    }

    /**
     * Picks the editor's initial text from the share type and args[0] and args[1], which are each
     * empty when missing.
     */
    private String buildDefaultText() {
        String str = "";
        String strArgs = shareInfo.args.length > 0 ? shareInfo.args[0] : str;
        String strArgs2 = shareInfo.args.length > 1 ? shareInfo.args[1] : str;
        switch (shareInfo.type) {
            // BOOK uses template2 with args[0] alone when args[1] is empty, otherwise template1
            // with both.
            case BOOK:
                if (TextUtils.isEmpty(strArgs2)) {
                    String trim = getContext().getString(R.string.share__book_template2);
                    Object[] objArr = new Object[1];
                    objArr[0] = strArgs;
                    return String.format(trim, objArr);
                }
                String trim = getContext().getString(R.string.share__book_template1);
                Object[] objArr2 = new Object[2];
                objArr2[0] = strArgs;
                objArr2[1] = strArgs2;
                return String.format(trim, objArr2);
            // BITMAP puts args[1] plus a decoded suffix first, or nothing when args[1] is empty,
            // followed by args[0].
            case BITMAP:
                Object[] objArr3 = new Object[2];
                if (!TextUtils.isEmpty(strArgs2)) {
                    str = strArgs2 + Strings.decode("");
                }
                objArr3[0] = str;
                objArr3[1] = strArgs;
                return String.format(getContext().getString(R.string.share__picture_template),
                        objArr3);
            // TEXT and COMMENT start empty, NOTE starts with args[1], and every other type starts
            // with args[0].
            case TEXT:
            case COMMENT:
                return str;
            case NOTE:
                return strArgs2;
            default:
                return strArgs;
        }
    }

    /**
     * Maps shareType onto entries 1 to 3 of share_title_array by comparing it with decoded
     * constants; entry 0 is not used, and no match gives an empty string.
     */
    private String getShareTitle() {
        String[] stringArray = getActivity().getResources().getStringArray(R.array.share_title_array);
        if (shareType.equals(Strings.decode(""))) {
            return stringArray[1];
        }
        if (shareType.equals(Strings.decode(""))) {
            return stringArray[2];
        }
        if (shareType.equals(Strings.decode(""))) {
            return stringArray[3];
        }
        return "";
    }

    /**
     * Runs the OAuth flow for this share type. Failures only show a toast: the dialog stays open,
     * the token flag is unchanged and nothing is sent.
     */
    private void authorize() {
        shareHelper.oauth(new OauthHelper.OauthCallback() {
            @Override
            public void onOauthSuccess() {
                // The flag is set before doShare() reruns, so the retry passes the token check
                // instead of calling authorize() again.
                hasAccessToken = true;
                doShare();
            }

            @Override
            public void onOauthFailed(String msg) {
                Toast.makeText(getActivity(),
                        TextUtils.isEmpty(msg) ? getActivity().getString(R.string.account_failed) : msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGetUserNameFailed() {
                Toast.makeText(getActivity(), getActivity().getString(R.string.account_get_name_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Produces the bitmap for non-download shares. strArr comes from buildShareParams and is bound
     * into the card.
     */
    private void drawShareCard(String[] strArr, final ShareResultListener shareResultListener) {
        ShareContent.ShareType shareType = shareInfo.type;
        // Statistics, bitmap and normal shares skip drawing: the share info's own bitmap is posted
        // with needRecycle false, so listeners do not recycle it.
        if (shareType != ShareContent.ShareType.STATISTICS && shareType != ShareContent.ShareType.BITMAP && shareType != ShareContent.ShareType.NORMAL) {
            Account2 userAccount = AccountManager.getInstance().getAccount();
            // The card is built off screen with the current account, the content, the params and
            // the share source.
            final ShareCardView shareCardView = new ShareCardView(getActivity(), this.shareType);
            shareCardView.setAccount(userAccount);
            shareCardView.bindSource(shareType, contentSource.getContent(), strArr, shareInfo.source);
            shareCardView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            // Measures at an exact 1080px width (1073741824 is MeasureSpec.EXACTLY) and unbounded
            // height (0 is UNSPECIFIED), then lays out at that size so the bitmap matches the
            // card.
            shareCardView.measure(View.MeasureSpec.makeMeasureSpec(1080, 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
            shareCardView.layout(0, 0, shareCardView.getMeasuredWidth(), shareCardView.getMeasuredHeight());
            try {
                // Any Throwable from allocating the ARGB_8888 bitmap or canvas becomes a posted
                // onShareError with the gen_bitmap_fail text.
                final Bitmap createBitmap = BitmapUtils.createBitmap(shareCardView.getMeasuredWidth(), shareCardView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(createBitmap);
                final long currentTimeMillis = System.currentTimeMillis();
                // Set only after the bitmap exists, so a failed allocation leaves dismiss() free
                // to close the dialog.
                this.sharing = true;
                // Redraws the card every second while it is busy, for at most five seconds.
                this.handler.post(new Runnable() {
                    public void run() {
                        shareCardView.draw(canvas);
                        // Redraws happen about 0, 1, 2, 3 and 4 s after the start while the card
                        // is busy; the first check at or past 5 s hands over whatever has been
                        // drawn.
                        if (!shareCardView.isBusy() || System.currentTimeMillis() - currentTimeMillis >= 5000) {
                            ThirdShareDialog.this.sharing = false;
                            shareResultListener.onBitmapReady(createBitmap, true);
                            return;
                        }
                        // Shows the loading dialog while waiting on a busy card, in case nothing
                        // has shown it yet.
                        if (!ThirdShareDialog.this.loadingDialog.isShowing()) {
                            ThirdShareDialog.this.loadingDialog.show();
                        }
                        ThirdShareDialog.this.handler.postDelayed(this, 1000);
                    }
                });
            } catch (Throwable unused) {
                // Posting keeps the error callback on the main thread, the same as the success
                // path.
                this.handler.post(new Runnable() {
                    public void run() {
                        shareResultListener.onShareError(ThirdShareDialog.this.getContext().getResources().getString(R.string.gen_bitmap_fail));
                    }
                });
            }
        } else {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    shareResultListener.onBitmapReady(ThirdShareDialog.this.shareInfo.bitmap, false);
                }
            });
        }
    }

    /**
     * Fills the cover, title and author from a BookItem or a store BookInfo; for null or other
     * content the layout is returned unfilled.
     */
    private View createBookView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.account__third_share_book_view, null);
        LabelView nameView = (LabelView) inflate.findViewById(R.id.account__third_share_book_view__book_name);
        LabelView authorView = (LabelView) inflate.findViewById(R.id.account__third_share_book_view__book_author);
        BookCoverView coverView = (BookCoverView) inflate.findViewById(R.id.account__third_share_book_view__book_cover);
        Object content = contentSource.getContent();
        if (content != null && (content instanceof BookItem)) {
            BookItem book = (BookItem) content;
            coverView.setBook(book, false);
            nameView.setText(book.getTitle());
            authorView.setText(book.getAuthor());
        } else {
            if (content == null || !(content instanceof BookInfo)) {
                return inflate;
            }
            BookInfo storeBook = (BookInfo) content;
            // BookInfo supplies a cover URI and its author line instead of a book object.
            coverView.setCoverUri(storeBook.getCoverUri());
            nameView.setText(storeBook.getTitle());
            authorView.setText(storeBook.getAuthorLine());
        }
        return inflate;
    }

    /**
     * Shows args[2] as the quoted sample; when it is missing the view keeps its layout default.
     */
    private View createTextView() {
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.account__third_share_text_view, null);
        ParagraphView textSource = (ParagraphView) inflate.findViewById(R.id.account__third_share_text_view__sample);
        if (shareInfo.args.length > 2) {
            textSource.setText(shareInfo.args[2]);
        }
        return inflate;
    }

    /**
     * Chooses the preview: a book card for BOOK, quoted text for text, comment or note, and the
     * share bitmap for statistics or bitmap. Any other type gets an empty View.
     */
    private View createContentView() {
        ShareContent.ShareType shareType = shareInfo.type;
        if (shareType == ShareContent.ShareType.BOOK) {
            return createBookView();
        }
        if (shareType != ShareContent.ShareType.TEXT && shareType != ShareContent.ShareType.COMMENT && shareType != ShareContent.ShareType.NOTE) {
            if (shareType != ShareContent.ShareType.STATISTICS && shareType != ShareContent.ShareType.BITMAP) {
                return new View(getActivity());
            }
            MaxHeightScrollView scrollView = new MaxHeightScrollView(getActivity(), null);
            ImageView imageView = new ImageView(getActivity());
            imageView.setPadding(0, DisplayUtils.dpToPx(getActivity(), 10.0f), 0, DisplayUtils.dpToPx(getActivity(), 10.0f));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(shareInfo.bitmap);
            // The image area is capped at a third of the screen height and scrolls when the bitmap
            // is taller.
            scrollView.setMaxHeight(CommonUtils.getScreenHeight(getActivity()) / 3);
            scrollView.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
            return scrollView;
        }
        return createTextView();
    }

    /**
     * Gets the bitmap in one of three ways, each answered through the listener: NORMAL downloads
     * shareInfo.imageUrl, a book share with a cover downloads the cover, and anything else draws a
     * card.
     */
    private void dispatchShare(String[] strArr, final ShareResultListener shareResultListener) {
        final String[] strArr2 = strArr;
        if (shareInfo.type == ShareContent.ShareType.NORMAL) {
            this.sharing = true;
            // The fetch runs in onSessionTry. A success with a null bitmap is routed to
            // onSessionFailed, so the listener never receives a null bitmap from here.
            new SessionTask(ApiConstants.SESSION_CONFIG) {

                Bitmap bitmap = null;

                protected void onSessionFailed() {
                    sharing = false;
                    shareResultListener.onShareError(ThirdShareDialog.this.getContext().getResources().getString(R.string.gen_bitmap_fail));
                }

                protected void onSessionSucceeded() {
                    sharing = false;
                    Bitmap bitmap = this.bitmap;
                    if (bitmap != null) {
                        // needRecycle is true because the bitmap was downloaded for this share
                        // alone.
                        shareResultListener.onBitmapReady(bitmap, true);
                    } else {
                        onSessionFailed();
                    }
                }

                protected void onSessionTry() throws Exception {
                    bitmap = new HttpHelper(this).fetchBitmap(shareInfo.imageUrl);
                }
            }.open();
        } else if (canShareBook()) {
            String coverUrl = getCoverUrl();
            // Unlike the NORMAL path, the loading dialog is made visible before the cover download
            // starts.
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            this.sharing = true;
            new SessionTask(ApiConstants.SESSION_CONFIG) {

                Bitmap bitmap = null;

                protected void onSessionFailed() {
                    sharing = false;
                    shareResultListener.onShareError(ThirdShareDialog.this.getContext().getResources().getString(R.string.gen_bitmap_fail));
                }

                protected void onSessionSucceeded() {
                    sharing = false;
                    Bitmap bitmap = this.bitmap;
                    if (bitmap != null) {
                        shareResultListener.onBitmapReady(bitmap, true);
                    } else {
                        onSessionFailed();
                    }
                }

                protected void onSessionTry() throws Exception {
                    bitmap = new HttpHelper(this).fetchBitmap(coverUrl);
                }
            }.open();
        } else {
            drawShareCard(strArr2, shareResultListener);
        }
    }

    // Always true: show() dismisses the dialog and the share starts at once.
    private boolean isShareDisabled() {
        if (!shareType.equals(Strings.decode("")) && !shareType.equals(Strings.decode(""))) {
        }
        return true;
    }

    /**
     * Builds the strings the share card is bound with, chosen by the ordinal of the share type. It
     * is called before dispatchShare picks its path, so it runs for download shares too.
     */
    private String[] buildShareParams() {
        String trim = shareText.getEditableText().toString();
        // The cases are ordinals of the share type.
        switch (shareInfo.type.ordinal()) {
            case 5:
                String[] single = new String[1];
                // TextUtils.isEmpty also treats null as empty, so a null args[2] becomes an empty
                // string.
                String shareExtra = shareInfo.args.length > 2 ? shareInfo.args[2] : "";
                single[0] = TextUtils.isEmpty(shareExtra) ? "" : shareExtra;
                return single;
            case 0:
            case 3:
            case 4:
                // Ordinals 0, 3 and 4 pass the edited text and args[2] (empty when missing).
                String[] pair = new String[2];
                pair[0] = trim;
                String shareExtra2 = shareInfo.args.length > 2 ? shareInfo.args[2] : "";
                pair[1] = shareExtra2;
                return pair;
            default:
                assert false;
                return null;
        }
    }

    /**
     * With isShareDisabled() true, the share starts as soon as show() runs; the other branch only
     * hides the keyboard after 200 ms.
     */
    private void shareWhenReady() {
        if (isShareDisabled()) {
            doShare();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TimeFormatter.hideKeyboard(getActivity(), (View) shareText);
                }
            }, 200L);
        }
    }

    /**
     * Refused while a bitmap is pending, so a cancel tap or the no-network dismissal does nothing
     * then. Otherwise it closes the loading dialog and deactivates the OAuth helper before the
     * base dismiss.
     */
    @Override
    public void dismiss() {
        if (sharing) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (shareHelper != null) {
            shareHelper.onDeactive();
        }
        super.dismiss();
    }

    /**
     * shareWhenReady() runs after the display choice on both branches, so calling show() starts
     * the share flow.
     */
    public void show() {
        if (isShareDisabled()) {
            super.dismiss();
        } else {
            super.show();
        }
        shareWhenReady();
    }
}
