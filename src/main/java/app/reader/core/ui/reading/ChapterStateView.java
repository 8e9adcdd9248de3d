/*
 * Picks and shows the per-page overlay for a chapter in the reader: a loading view, a placeholder,
 * a not-purchased prompt, a blank image, a chapter error, an inline ad block or a go-to-free
 * prompt. computeState refines the superclass status code by book kind (serial, EPUB OPF, online,
 * paid), and applyState sends the resulting code to one of the show methods, then re-checks the
 * bottom banner. Purchase details for locked chapters are requested through OpenBookTask, which
 * receives the shared pendingResult holder that showNotPurchased and showGoToFree later read.
 * Clearing that holder and calling applyState again, as setInteractive and onClose do, makes the
 * next not-purchased display request the details anew. Reader status codes of 1000 and above are
 * shifted by 10000 into a chapter-error range that showChapterError turns into messages.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.common.event.AutoPayEvent;
import app.reader.common.util.UiThread;
import app.core.ui.scroll.DisplayUtils;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountManager.AccountManagerListener;
import app.login.core.AccountSnapshot;
import app.book.model.AbstractBookState;
import app.book.model.BookContainerType;
import app.book.model.BookSerialType;
import app.book.model.BookType;
import app.book.model.PageResult;
import app.api.book.AppConfig;
import app.cloud.books.CloudBookManager;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageCapabilities;
import app.pdf.layout.page.PageDescriptor;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FlowPageView;
import app.document.view.spread.FlowPosition;
import app.document.view.spread.LayoutNode;
import app.document.view.spread.ResourceType;
import app.core.main.features.external.FreeCountdownChecker;
import app.core.main.features.external.LoginThenOpenListener;
import app.main.reader.domain.report.ErrorReporter;
import app.view.autolog.AutoLogger;
import app.client.reader.stats.Analytics;
import app.books.main.ui.pdf.chapter.ChapterListBuilder;
import app.books.main.ui.pdf.chapter.ChapterCallback;
import app.reader.ui.widget.JustifiedTextView;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.reader.core.util.state.StateMonitor;
import app.reader.res.AppResources;
import app.reader.util.LayoutUtils;

/**
 * Implements ChapterCallback so that serverInfoBinder, which is built with this view as its
 * callback, can report back while it fills the server-info list.
 */
public class ChapterStateView extends StatefulView
        implements ChapterCallback {

    /**
     * Minimum vertical gap in pixels (29 dp). needsBanner subtracts it at both the top and the
     * bottom of the page, and showAd adds it above the ad; both use the larger of this value and
     * rotation times y.
     */
    private final int topGap = DisplayUtils.dpToPx(getContext(), 29.0F);
    private ReadingCommentView loadingView = null;
    private ImageTarget blankView = null;
    private View errorView = null;
    private TextView errorNameText = null;
    private TextView errorTipText = null;
    private View notPurchasedView = null;
    private JustifiedTextView tipText = null;
    private View divider = null;
    private View dividerV2 = null;
    /**
     * Shared purchase-info holder with three states that showNotPurchased reads: no value yet
     * means the details must still be requested, a null value means the request failed and an
     * error is shown, and a JSONObject value carries the tip and the server list.
     */
    private AutoPayEvent pendingResult = new AutoPayEvent<>();
    /**
     * Replaced on every showAd call; reportExposure and updateBannerVisibility read whichever
     * instance was added last.
     */
    TextSelection adView = null;
    private ImageView bannerImage = null;
    private ChapterNotPurchasedBinder buyHelper = new ChapterNotPurchasedBinder();
    /**
     * Used only by updateBannerVisibility to gate the banner on the free-countdown rules.
     */
    private final FreeCountdownChecker permissionChecker = new FreeCountdownChecker();
    private final ChapterListBuilder serverInfoBinder = new ChapterListBuilder(
            getContext(), this
    );

    public ChapterStateView(Context context) {
        super(context);
    }

    /**
     * Requests purchase details for the current chapter; isFree is true when called from
     * showGoToFree and false from showNotPurchased. If the selection is busy or the model is not
     * loading, nothing is requested and pendingResult keeps no value, so the placeholder stays
     * until a later applyState.
     */
    private void loadPurchaseInfo(boolean isFree) {
        final AbstractBookState book = (AbstractBookState) settings.getPageInfo();
        if (model.getSelection().isBusy() || !model.isLoading()) {
            return;
        }

        final String bookId = book.getBookId();
        final long chapterId = getChapterIndex();
        final String chapterTitle = getChapterProvider()
                .getPageLabel(chapterId);

        // The account is captured in a snapshot when the request is made, so the task works with
        // the login state of that moment.
        final AccountKind account = AccountManager.getInstance()
                .getAccount(AccountKind.class);
        final AccountSnapshot snapshot = new AccountSnapshot(account);

        // pendingResult is handed over so the task can store its result where the next applyState
        // reads it.
        new OpenBookTask(this, pendingResult,
                snapshot, book, chapterId,
                bookId, chapterTitle, isFree).open();
    }

    /**
     * The returned string is compared in showNotPurchased with a decoded constant to choose
     * between the two divider layouts.
     */
    private String buildServerInfo(JSONArray array, LinearLayout parent) {
        return serverInfoBinder.buildChapterList(array, parent, getSubTextColor(),
                getChapterTitle(), getChapterIndex());
    }

    /**
     * Resolves the chapter index of the current model through the DocumentCore view of settings;
     * several methods here call it repeatedly instead of caching it.
     */
    private long getChapterIndex() {
        return getChapterProvider().getPageIndexOf((PageCapabilities) model);
    }

    /**
     * Joins the book id and chapter index with decoded fragments into the URI that the go-to-free
     * action opens.
     */
    private Uri buildDetailUri() {
        return Uri.parse(Strings.decode("")
                + settings.getPageInfo().getBookId()
                + Strings.decode("")
                + getChapterIndex()
                + Strings.decode(""));
    }

    private ReaderController getReaderController() {
        return (ReaderController) settings;
    }

    /**
     * Shows the bottom banner only in portrait (width not above height) and when no not-purchased,
     * loading, error or custom overlay is visible. Further, the reader must be paginated,
     * AppConfig must be disabled, the free-countdown checker enabled, the book not a
     * free-countdown book, and the status must be 3 (normal page) or 14 (ad page).
     */
    private void updateBannerVisibility() {
        final PageDescriptor layout = settings.getDocument()
                .getLayoutInfo();
        boolean banVisible = !LayoutUtils.isVisible(notPurchasedView) // 没有未购买
                && layout.width <= layout.height //竖屏
                && !LayoutUtils.isVisible(loadingView)
                && !LayoutUtils.isVisible(errorView) // 没有章节错误
                && !LayoutUtils.isVisible(getCustomView()); // 没有定制内容

        if (banVisible) {
            banVisible = settings.isPaginated()
                    && !AppConfig.getInstance().isEnabled()
                    && permissionChecker.isEnabled()
                    && !permissionChecker.isFreeCountdownBook(settings.getPageInfo());

            banVisible = banVisible
                    && (state.statusCode == 3 || state.statusCode == 14);
        }

        // The banner needs 120 dp of free space. When an ad is visible, its screen position is
        // read in a posted runnable so that the pending layout pass has placed it first. Example:
        // screen height 2000 px, ad bottom at 1800 px, 120 dp = 360 px at density 3, so 200 > 360
        // is false and the banner is hidden.
        if (banVisible) {
            final int height = DisplayUtils.dpToPx(getContext(), 120);
            if (LayoutUtils.isVisible(adView)) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] xy = {0, 0};
                        adView.getLocationOnScreen(xy);
                        int adBottom = xy[1] + adView.getHeight();
                        int screenHeight = DisplayUtils.getScreenHeight(getContext());
                        setBannerVisible((screenHeight - adBottom) > height);
                    }
                });
            } else {
                // Without an ad, the model's padding height must exceed the same 120 dp.
                setBannerVisible(model.getPadding().height() > height);
            }
        } else {
            setBannerVisible(false);
        }
    }

    /**
     * Maps a serial book's page to a status, with the checks in this order: end gives 3, not-end
     * gives 13 (content error), start consults the document reader, and any other case gives 3.
     * For a start page, a renderable page gives 6. Otherwise the createPageView code decides: 1004
     * gives 10, 1009 gives 15, other codes of 1000 and above are shifted by 10000 (1003 becomes
     * 11003, the no-link message), and codes below 1000 give 6.
     */
    private PageResult resolveSerialState() {
        final PageCapabilities pageModel =
                ((PageCapabilities) model);
        final boolean start = pageModel.isStart();
        final boolean hasNext = pageModel.isNotEnd();
        final boolean end = pageModel.isEnd();

        if (end) {
            return new PageResult(3);
        }
        if (hasNext) {
            return new PageResult(13);
        }
        if (start) {
            // The page index is needed only in the 1002 branch below but is read before the render
            // check.
            long pageIndex = getDocumentReader()
                    .getPageIndexOf((PageCapabilities) model);
            if (getDocumentReader().canRenderPage((PageCapabilities) model)) {
                return new PageResult(6);
            }
            PageResult result = getDocumentReader()
                    .createPageView((PageCapabilities) model);
            // Code 1002: when the page is available, a missing, empty or zero result from
            // getPageBitmap gives 7 (placeholder) and a negative one gives 12. A positive value,
            // or an unavailable page, ends in 8 (not purchased).
            if (result.statusCode == 1002) {
                if (getDocumentReader().isPageAvailable(pageIndex)) {
                    AutoPayEvent dispatcher = getDocumentReader()
                            .getPageBitmap(pageIndex);
                    if (dispatcher == null) {
                        return new PageResult(7);
                    }
                    if (!dispatcher.hasValue()) {
                        return new PageResult(7);
                    }
                    if (((Integer) dispatcher.getValue()).intValue() == 0) {
                        return new PageResult(7);
                    }
                    if (((Integer) dispatcher.getValue()).intValue() < 0) {
                        return new PageResult(12);
                    }
                }
                return new PageResult(8);
            } else if (result.statusCode == 1004) {
                return new PageResult(10);
            } else if (result.statusCode == 1009) {
                return new PageResult(15);
            } else if (result.statusCode >= 1000) {
                // reader error codes are shifted into the chapter error range
                result.statusCode += 10000;
                return result;
            } else {
                return new PageResult(6);
            }
        }
        return new PageResult(3);
    }

    /**
     * Decides whether a loading flow page gets the inline ad status 14. It resets the per-page
     * state to 0 and declines when settings are not ready or computeScale reports -1, and it
     * declines on index 0 while a request is pending. An end page qualifies outright. Otherwise
     * only the last page of an EPUB chapter qualifies, subject to the space check below.
     */
    private boolean needsBanner() {
        if (!(model instanceof FlowPageView) || !model.isLoading()) {
            return false;
        }
        FlowPageView page = (FlowPageView) model;
        // The long returned by isFinite() is used as the index for settings' page state, scale and
        // chapter page count.
        long pageIndex = page.isFinite();

        if (!settings.isReady()) {
            settings.setPageState(pageIndex, 0);
            return false;
        }
        Rect padding = page.getPadding();
        // The second element of computeScale is the height the ad needs; -1 means no ad can be
        // sized for this width.
        int scale = (Integer) settings.computeScale(pageIndex, padding.width()).second;
        if (scale == -1) {
            settings.setPageState(pageIndex, 0);
            return false;
        }
        if ((pageIndex == 0) && (settings.getPendingRequest() != null)) {
            return false;
        }
        if (page.isEnd()) {
            return true;
        }
        DocumentModel model = settings.getDocument();
        if (!(model instanceof EpubDocument)) {
            return false;
        }
        EpubDocument document = (EpubDocument) model;
        if (page.getPageIndex() != (document.getChapterPageCount(pageIndex) - 1L)) {
            return false;
        }
        // Example: rotation 1.5 and y 40 give 60 px, but topGap at density 3 is 87 px, so
        // actualGap is 87.
        int actualGap = Math.max(topGap, (int) ((double) page.getLayoutInfo().rotation * page.getLayoutInfo().y));
        // If the space left after both gaps is smaller than the ad, the first such call marks page
        // state 1 and declines, and a later call with state 1 accepts. With enough room, any
        // nonzero state is reset to 0. Example: padding height 1600, gap 87, scale 1500 gives 1426
        // < 1500, so the first call returns false and the second returns true.
        if (padding.height() - actualGap - actualGap < scale) {
            if (settings.getPageState(pageIndex) == 0) {
                settings.setPageState(pageIndex, 1);
                return false;
            }
        } else if (settings.getPageState(pageIndex) != 0) {
            settings.setPageState(pageIndex, 0);
        }
        return true;
    }

    /**
     * Creates the banner once, pinned to the bottom with a 40 dp margin, and loads its drawable
     * through Glide only at creation. The click listener is replaced and a view log is written on
     * every show.
     */
    final void setBannerVisible(boolean visible) {
        if (visible) {
            if (bannerImage == null) {
                bannerImage = new ImageView(getContext());
                bannerImage.setTag(AppResources.id.tag_auto_log__layout_id,
                        Strings.decode(""));
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = DisplayUtils.dpToPx(getContext(), 40);
                addView(bannerImage, params);
                Glide.with(getContext())
                        .load(AppResources.drawable.reading__go_to_dkfree_banner)
                        .into(bannerImage);
            }
            bannerImage.setOnClickListener(new LoginThenOpenListener(getContext(),
                    Strings.decode(""), null));
            LayoutUtils.show(bannerImage);

            AutoLogger.getInstance().logView(bannerImage);
        } else {
            LayoutUtils.hide(bannerImage);
        }
    }

    /**
     * Logs one exposure event per ad view, and only while the status is 14. The exposed flag on
     * adView stops repeats. Any failure while reading the chapter index or building the JSON is
     * swallowed, and nothing is logged in that case.
     */
    private void reportExposure() {
        if (state == null || state.statusCode != 14) {
            return;
        }

        try {
            long chapterId = ((FlowPosition) model.getSelection().getStart())
                    .getChapterIndex();

            if (!adView.isViewExposed()) {
                JSONObject obj = new JSONObject();
                obj.put(Strings.decode(""), String.valueOf(chapterId));
                obj.put(Strings.decode(""), settings.getPageInfo().getBookId());
                Analytics.getInstance().logEvent(Strings.decode(""), obj.toString());

                adView.setViewExposed(true);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Refines the superclass status. 5 passes through unchanged. For 4 (loading), serial, EPUB OPF
     * and offline paid books keep 4, while online books become 9 with a valid discount, 11 when
     * the cloud manager holds the book, and 8 otherwise. For 3, the book kind may replace the
     * code, and a code that is still 3, like a 1, becomes 14 when needsBanner accepts.
     */
    @Override
    protected PageResult computeState() {
        AbstractBookState book = (AbstractBookState) settings.getPageInfo();
        PageResult state = super.computeState();
        if (state.statusCode == 5) {
            return state;
        }
        if (state.statusCode == 4) {
            if (book.getSerialType() == BookSerialType.SERIAL) {
                return state;
            } else if (book.getContainerType() == BookContainerType.EPUB_OPF) {
                return state;
            } else if (book.isOnline()) {
                if (book.hasValidDiscount()) {
                    return new PageResult(9);
                } else if (CloudBookManager.getInstance().getBook(book.getBookId()) != null) {
                    return new PageResult(11);
                }
                return new PageResult(8);
            } else if (book.isPaid()) {
                return state;
            }
        } else if (state.statusCode == 3) {
            if (book.getSerialType() == BookSerialType.SERIAL) {
                state = resolveSerialState();
            } else if (book.getContainerType() == BookContainerType.EPUB_OPF) {
                state = new PageResult(resolveStatus());
            } else if (!book.isOnline()
                    && book.isPaid()) {
                // Here the model is cast to FlowPageView, so offline paid books are expected to
                // render flow pages.
                FlowPageView page = (FlowPageView) model;
                if (page.isNotEnd() && page.isDrmChapter() && !book.hasValidDiscount()) {
                    state = new PageResult(8);
                }
            }
            if (state.statusCode == 3) {
                if (needsBanner()) {
                    return new PageResult(14);
                }
            }
            return state;
        }
        if (state.statusCode == 1) {
            if (needsBanner()) {
                return new PageResult(14);
            }
        }
        return state;
    }

    /**
     * Sends the status to its show method; each of them begins with hidePlaceholder, so only one
     * overlay stays visible. Code 0 first resets pendingResult and then falls into the default
     * branch. The banner is re-checked after every state change.
     */
    @Override
    protected void applyState() {
        switch (state.statusCode) {
            case 4:
                showLoading();
                break;
            case 7:
                showPlaceholder();
                break;
            case 8:
                showNotPurchased();
                break;
            case 9:
                showBlank();
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                showChapterError();
                break;
            case 14:
                showAd();
                break;
            case 15:
                showGoToFree();
                break;
            case 0:
                pendingResult = new AutoPayEvent<>();
                // fall through
            default:
                // codes of 10000 and above are shifted chapter errors
                if (state.statusCode >= 10000) {
                    showChapterError();
                } else {
                    super.applyState();
                }
                break;
        }
        updateBannerVisibility();
    }

    /**
     * Refreshes the loading view in every case. Enabling also drops any stored purchase info and
     * reapplies the state, so a not-purchased page requests its details again.
     */
    @Override
    public void setInteractive(boolean enabled) {
        if (loadingView != null) {
            loadingView.refresh();
        }
        if (enabled) {
            pendingResult.clear();
            applyState();
        }
    }

    /**
     * Overlays are made INVISIBLE, which keeps their layout space, while the ad is made GONE, so a
     * stale ad takes no space.
     */
    @Override
    protected void hidePlaceholder() {
        super.hidePlaceholder();
        if (loadingView != null) {
            loadingView.setVisibility(INVISIBLE);
        }
        if (blankView != null) {
            blankView.setVisibility(INVISIBLE);
        }
        if (notPurchasedView != null) {
            notPurchasedView.setVisibility(INVISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(INVISIBLE);
        }
        if (adView != null) {
            adView.setVisibility(GONE);
        }
    }

    /**
     * A visible loading view is marked pending on content changes; exposure reporting is retried
     * here as well.
     */
    @Override
    public void onContentChanged() {
        if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
            loadingView.markPending();
        }
        reportExposure();
    }

    /**
     * The loading overlay is shown only for books with a local file that are not online and when
     * the chapter index is above 0. In every other case the method only hides the overlays.
     */
    protected void showLoading() {
        hidePlaceholder();

        if (!settings.getPageInfo().hasLocalFile()) {
            return;
        }
        if (settings.getPageInfo().isOnline()) {
            return;
        }
        if (getChapterIndex() <= 0L) {
            return;
        }
        if (loadingView == null) {
            loadingView = new ReadingCommentView(getContext());
            addView(loadingView);
        }

        loadingView.setVisibility(VISIBLE);
        loadingView.applyTheme();
    }

    /**
     * Inflates the error view once and reuses it, then chooses the tip from the code. Codes 11 and
     * 13 and shifted codes 11001, 11003, 11006, 11007 and 11008 have their own texts. Code 10
     * shows the no-wifi text, codes of 12000 and above show the server-error text followed by the
     * code minus 12000 (12500 shows 500), and any other code shows the network-error text.
     */
    protected void showChapterError() {
        hidePlaceholder();
        if (errorView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            errorView = inflater.inflate(AppResources.layout.reading__chapter_error_view, this, false);
            errorNameText = errorView.findViewById(AppResources.id.reading__chapter_error_view__name);
            errorTipText = errorView.findViewById(AppResources.id.reading__chapter_error_view__tip);
            addView(errorView);
        }
        final int code = state.statusCode;
        final long chapterIndex = getChapterIndex();
        final String chapterTitle = getChapterProvider()
                .getPageLabel(chapterIndex);

        switch (code) {
            case 11:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__drm_error);
                break;
            case 13:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__content_error);
                ErrorReporter.getInstance().report(settings.getPageInfo(), chapterTitle);
                break;
            case 11001:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__login_invalid);
                break;
            case 11003:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__nolink);
                break;
            case 11006:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__flashmem_error);
                break;
            case 11007:
            case 11008:
                errorTipText.setText(AppResources.string.reading__chapter_error_view__content_error);
                break;
            default:
                if (code == 10) {
                    errorTipText.setText(getResources()
                            .getString(AppResources.string.reading__chapter_error_view__network_nowifi));
                } else if (code >= 12000) {
                    errorTipText.setText(getResources()
                            .getString(AppResources.string.reading__chapter_error_view__server_error)
                            + (code - 12000));
                } else {
                    errorTipText.setText(AppResources.string.reading__chapter_error_view__network_error);
                }
                break;
        }

        // The log extras hold a single fixed pair for code 11005 while StateMonitor is inactive.
        // Otherwise they carry the code and fallback, plus the error message and host when those
        // are not empty.
        HashMap<String, String> params = new HashMap<>();
        if (code == 11005
                && !StateMonitor.getInstance().isActive()) {
            params.put(Strings.decode(""), Strings.decode(""));
        } else {
            params.put(Strings.decode(""), "" + code);
            if (!TextUtils.isEmpty(state.errorMessage)) {
                params.put(Strings.decode(""), state.errorMessage);
            }
            params.put(Strings.decode(""), "" + state.fallback);
            if (!TextUtils.isEmpty(state.host)) {
                params.put(Strings.decode(""), state.host);
            }
        }
        AutoLogger.getInstance().logViewWithExtras(errorTipText, params);

        // Online books show the book title, others the chapter title from getChapterTitle.
        if (settings.getPageInfo().isOnline()) {
            errorNameText.setText(settings.getPageInfo().getTitle());
        } else {
            errorNameText.setText(getChapterTitle());
        }
        errorNameText.setTextColor(getTextColor());
        errorTipText.setTextColor(getSubTextColor());

        errorView.setVisibility(VISIBLE);
        // The retry listener is replaced on every call and captures this call's code and chapter
        // title. Clicks are ignored while rendering. Code 11 reloads the book detail without
        // refreshing, code 11001 refreshes only after a successful account query, and code 13
        // toggles debug mode and reloads that chapter before refreshing. Every other code just
        // refreshes.
        errorView.findViewById(AppResources.id.reading__chapter_error_view__retry)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (settings.isRendering()) {
                            return;
                        }
                        if (code == 11) {
                            ((AbstractBookState) settings.getPageInfo())
                                    .loadDetail(false, null, null);
                            return;
                        } else if (code == 11001) {
                            AccountManager.getInstance().queryAccount(
                                    AccountKind.class,
                                    new AccountManagerListener() {
                                        @Override
                                        public void onQueryAccountError(
                                                Account2 account, String errMsg
                                        ) {
                                        }

                                        @Override
                                        public void onQueryAccountOk(
                                                Account2 account
                                        ) {
                                            settings.refresh();
                                        }
                                    });
                            return; // 登录无效由登录来重试
                        } else if (code == 13) {
                            AbstractBookState.setDebugMode(
                                    !AbstractBookState.isDebugMode());
                            AbstractBookState book =
                                    (AbstractBookState) settings.getPageInfo();
                            book.loadChapters(Arrays.asList(chapterTitle));
                        }
                        settings.refresh();
                    }
                });
    }

    /**
     * Reuses a single blank image view, padded to the document layout bounds and tinted with the
     * current text color each time.
     */
    protected void showBlank() {
        hidePlaceholder();
        final PageDescriptor layout = settings
                .getDocument().getLayoutInfo();
        if (blankView == null) {
            blankView = new ImageTarget(getContext());
            addView(blankView);
        }
        blankView.setPadding(layout.getBounds().left,
                layout.getBounds().top,
                layout.getBounds().right,
                layout.getBounds().bottom);
        blankView.setVisibility(VISIBLE);
        blankView.setTint(getTextColor());
    }

    /**
     * Chooses the not-purchased layout. Read-book variants use the cmbook layout, SBK comics the
     * comic layout, other comics the fiction layout in portrait or its landscape variant, and
     * anything else the book layout. Login is needed without an account of this kind, or for a
     * read-book variant when not logged in.
     */
    protected void showNotPurchased() {
        hidePlaceholder();
        if (!pendingResult.hasValue()) {
            pendingResult = new AutoPayEvent<>();
        }
        final PageDescriptor layout = settings.getDocument().getLayoutInfo();
        settings.getDocument().getViewport();
        final boolean comic = settings.getPageInfo().isComic();
        final boolean cmBook = settings.getPageInfo().isCmReadBook();

        boolean needLogin = false;
        int layoutId;
        if (!AccountManager.getInstance().hasAccount(AccountKind.class)
                || (cmBook && !AccountManager.getInstance().isLoggedIn())) {
            needLogin = true;
        }
        if (cmBook) {
            layoutId = AppResources.layout.reading__chapter_not_purchased_view_cmbook;
        } else if (comic) {
            if (settings.getPageInfo().getBookType() == BookType.SBK) {
                layoutId = AppResources.layout.reading__chapter_not_purchased_view_comic;
            } else {
                if (layout.width < layout.height) {
                    layoutId = AppResources.layout.reading__chapter_not_purchased_view_fiction;
                } else {
                    layoutId = AppResources.layout.reading__chapter_not_purchased_view_fiction_landscape;
                }
            }
        } else {
            layoutId = AppResources.layout.reading__chapter_not_purchased_view_book;
        }

        // The layout id is stored as the view id, so a change of layout, for example after
        // rotating a non-SBK comic, removes the old view and inflates the new one.
        if (notPurchasedView != null
                && notPurchasedView.getId() != layoutId) {
            removeView(notPurchasedView);
            notPurchasedView = null;
        }

        if (notPurchasedView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            notPurchasedView = inflater.inflate(layoutId, this, false);
            notPurchasedView.setId(layoutId);
            notPurchasedView.setVisibility(INVISIBLE);
            tipText = notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__tip);
            divider = notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__divider);
            dividerV2 = notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__divider_v2);
            addView(notPurchasedView);
        }

        final TextView action =
                notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__login_or_buy);
        final LinearLayout serverInfo =
                notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__server_info);

        // 处理购买内容相关逻辑
        buyHelper.bindNotPurchasedView(getContext(), settings, notPurchasedView,
                getChapterTitle(), getTextColor(), getSubTextColor(), getSubTextColor());

        // Only read-book variants use the login and buy buttons. A login click refreshes the page
        // once the account query succeeds, and the buy click buys the chapter index captured when
        // the view was bound.
        if (((cmBook && needLogin))) {
            notPurchasedView.setVisibility(VISIBLE);
            tipText.setText(AppResources.string.reading__chapter_not_purchased_view__login_to_read);
            serverInfo.removeAllViews();
            action.setText(AppResources.string.general__shared__login);
            action.setVisibility(VISIBLE);
            action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager.getInstance().queryAccount(
                            new AccountManagerListener() {
                                @Override
                                public void onQueryAccountError(
                                        Account2 account,
                                        String errMsg
                                ) {
                                }

                                @Override
                                public void onQueryAccountOk(
                                        Account2 account
                                ) {
                                    settings.refresh();
                                }
                            });
                }
            });
        } else if (!needLogin && cmBook) {
            notPurchasedView.setVisibility(VISIBLE);
            tipText.setText(AppResources.string.reading__chapter_not_purchased_view__pay_to_read_cmbook);
            action.setText(AppResources.string.general__shared__buy);
            action.setVisibility(VISIBLE);
            final long index = getChapterIndex();
            action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getReaderController()
                            .buyChapter(index);
                }
            });
        } else {
            // Other books take their content from pendingResult. With no value, the placeholder is
            // shown and details are requested; a null value shows the chapter error; a JSONObject
            // supplies the tip, with a default pay-to-read text when it is empty, and the server
            // list.
            action.setVisibility(GONE);
            if (!pendingResult.hasValue()) {
                showPlaceholder();
                loadPurchaseInfo(false);
            } else if (pendingResult.getValue() == null) {
                showChapterError();
            } else {
                serverInfo.removeAllViews();
                notPurchasedView.setVisibility(VISIBLE);

                final JSONObject object = (JSONObject) pendingResult.getValue();
                String tip = JsonHelper.optString(object, Strings.decode(""));
                JSONArray list = JsonHelper.optArray(object,
                        Strings.decode(""), new JSONArray());
                if (TextUtils.isEmpty(tip)) {
                    tip = getContext().getString(AppResources.string.reading__chapter_not_purchased_view__pay_to_read);
                }
                tipText.setText(tip);
                // When the built list matches the decoded constant and the reader is not centered,
                // the second divider is shown, padded to the layout bounds, and the list gets 30
                // dp of top padding. Otherwise the first divider is used and the list has no
                // padding.
                if (TextUtils.equals(buildServerInfo(list, serverInfo),
                        Strings.decode("")) && !settings.isCentered()) {
                    LayoutUtils.setVisible(divider, false);
                    LayoutUtils.setVisible(dividerV2, true);
                    if (dividerV2 != null) {
                        dividerV2.setPadding(layout.getBounds().left, 0, layout.getBounds().right, 0);
                    }
                    serverInfo.setPadding(0, DisplayUtils.dpToPx(getContext(), 30), 0, 0);
                } else {
                    serverInfo.setPadding(0, 0, 0, 0);
                    LayoutUtils.setVisible(divider, true);
                    LayoutUtils.setVisible(dividerV2, false);
                }

                Analytics.getInstance()
                        .logEvent(Strings.decode(""), "");
            }
        }
    }

    /**
     * Drops the previous ad view and asks settings for a new one for the chapter at the selection
     * start. Exposure is reported only when this model is the current tile.
     */
    protected void showAd() {
        hidePlaceholder();
        if (adView != null) {
            removeView(adView);
        }

        long start = ((FlowPosition) model.getSelection().getStart()).getChapterIndex();
        boolean scrolled = !model.getLabels().isEmpty();
        // Pages with labels take a variant-3 ad, centered when the reader is centered and
        // otherwise placed 100 dp from the top, with side margins from the layout bounds.
        if (scrolled) {
            adView = settings.getPageOffset(start, 3);
            if (model == settings.getCurrentTile()) {
                reportExposure();
            }

            FrameLayout.LayoutParams params;
            if (settings.isCentered()) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            } else {
                int limit = DisplayUtils.dpToPx(getContext(), 100);
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                params.topMargin = limit;
            }
            params.leftMargin = model.getLayoutInfo().getBounds().left;
            params.rightMargin = model.getLayoutInfo().getBounds().right;
            addView(adView, params);
        } else {
            // Other pages size the ad from the first element of computeScale and place it inside
            // the padding, below the top padding plus the gap. Example: intrinsic width 1080 and
            // padding.right 1020 give a right margin of 60.
            Rect padding = model.getPadding();
            adView = settings.getPageOffset(start,
                    ((Integer) settings.computeScale(start, padding.width()).first).intValue());
            if (model == settings.getCurrentTile()) {
                reportExposure();
            }

            int actualGap = Math.max(topGap, (int) ((double) model.getLayoutInfo().rotation * model.getLayoutInfo().y));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin += padding.left;
            params.topMargin += padding.top + actualGap;
            params.rightMargin += model.getIntrinsicWidth() - padding.right;
            addView(adView, params);
        }
    }

    /**
     * When no purchase info is stored yet, shows the placeholder and requests it with isFree set,
     * then builds the prompt anyway. The portrait or landscape layout is swapped by id in the same
     * way as in showNotPurchased. An empty tip falls back to the default go-to-free text.
     */
    protected void showGoToFree() {
        hidePlaceholder();
        if (!pendingResult.hasValue()) {
            showPlaceholder();
            loadPurchaseInfo(true);
        }

        final PageDescriptor layout = settings.getDocument().getLayoutInfo();
        int layoutId;
        if (layout.width < layout.height) {
            layoutId = AppResources.layout.reading__go_to_free;
        } else {
            layoutId = AppResources.layout.reading__go_to_free__landscape;
        }

        if (notPurchasedView != null
                && notPurchasedView.getId() != layoutId) {
            removeView(notPurchasedView);
            notPurchasedView = null;
        }

        if (notPurchasedView == null) {
            notPurchasedView = LayoutInflater.from(getContext())
                    .inflate(layoutId, this, false);
            notPurchasedView.setId(layoutId);
            notPurchasedView.setVisibility(INVISIBLE);
            tipText = notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__tip);
            divider = notPurchasedView.findViewById(AppResources.id.reading__chapter_not_purchased_view__divider);
            addView(notPurchasedView);
        }

        final JSONObject object = (JSONObject) pendingResult.getValue();
        String tip = JsonHelper.optString(object, Strings.decode(""));
        if (TextUtils.isEmpty(tip)) {
            tip = getContext().getString(AppResources.string.reading__go_to_dkfree__action);
        }
        tipText.setText(tip);

        // 处理购买内容相关逻辑
        buyHelper.bindNotPurchasedView(getContext(), settings, notPurchasedView,
                getChapterTitle(), getTextColor(),
                getSubTextColor(), getSubTextColor());

        notPurchasedView.setVisibility(VISIBLE);
        // The action view is looked up from this whole view rather than from notPurchasedView, and
        // it opens the detail URI after login.
        findViewById(AppResources.id.reading__go_to_free__action)
                .setOnClickListener(new LoginThenOpenListener(getContext(),
                        Strings.decode(""), buildDetailUri()));

        AutoLogger.getInstance().logView(notPurchasedView);
    }

    private DocumentCore getChapterProvider() {
        return (DocumentCore) settings;
    }

    /**
     * Uses the bookmark title of the current chapter, and the book title when that is empty.
     */
    private String getChapterTitle() {
        String title = getChapterProvider()
                .getBookmarkTitle(getChapterIndex());
        if (TextUtils.isEmpty(title)) {
            title = settings.getPageInfo().getTitle();
        }
        return title;
    }

    public PdfDocument getDocumentReader() {
        return (PdfDocument) settings;
    }

    public AutoPayEvent getPendingResult() {
        return pendingResult;
    }

    /**
     * Marks each tagged bookmark view in the attached views as selected exactly when the reader is
     * paginated.
     */
    @Override
    public void onSelectionChanged() {
        for (View view : attachedViews) {
            TextView bookmark = (TextView)
                    view.findViewWithTag(Strings.decode(""));
            if (bookmark != null) {
                bookmark.setSelected(settings.isPaginated());
            }
        }
    }

    /**
     * Status for EPUB OPF pages. A DRM page that is not at the end and has no valid discount gives
     * 11 when the cloud manager holds the book, or 8 otherwise. Then the first footnote that is
     * neither last nor a child of a last node decides, if the page is expanded or its type is
     * TEXT, STRUCT or FONT. In that case a reader code of 1000 or more is shifted by 10000 (1006
     * becomes 11006) and anything lower gives 6. If no footnote decides, the result is 3.
     */
    private int resolveStatus() {
        final AbstractBookState book = (AbstractBookState) settings.getPageInfo();
        final FlowPageView page = (FlowPageView) model;
        if (page.isNotEnd()
                && page.isDrmChapter()
                && !book.hasValidDiscount()) {
            if (CloudBookManager.getInstance().getBook(book.getBookId()) != null) {
                return 11;
            }
            return 8;
        }
        for (LayoutNode footnote : page.getFootnotes()) {
            final ResourceType type = footnote.getStyle().type;
            if (footnote.isLast() || footnote.getParent() != null && footnote.getParent().isLast())
                continue;
            final int status = getReaderController().resolveCode(footnote);
            if (page.isExpanded()) {
                if (status >= 1000) {
                    return status + 10000;
                }
                return 6;
            }
            if (type == ResourceType.TEXT
                    || type == ResourceType.STRUCT
                    || type == ResourceType.FONT) {
                if (status >= 1000) {
                    return status + 10000;
                }
                return 6;
            }
        }
        return 3;
    }

    @Override
    public void onClose() {
        pendingResult.clear();
        applyState();
    }

    /**
     * In portrait, while the not-purchased view is visible, the divider is lifted by half the gap
     * between the tip's measured height and its text bounds. Example: 120 measured and 80 bounds
     * give a shift of -20. In landscape the shift is reset to 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (notPurchasedView != null
                && notPurchasedView.getVisibility() == VISIBLE
                && divider != null) {
            PageDescriptor layout = settings.getDocument().getLayoutInfo();
            if (layout.width < layout.height) {
                int translation = tipText.getMeasuredHeight()
                        - tipText.getTextBounds().height();
                divider.setTranslationY(-translation / 2);
            } else {
                divider.setTranslationY(0);
            }
        }
    }
}
