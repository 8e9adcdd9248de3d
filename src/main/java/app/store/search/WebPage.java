package app.store.search;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import app.cloud.books.PrivilegeManager;
import app.cloud.books.VipStatusListener;
import app.core.ui.scroll.RefreshStyle;
import app.reader.PageWebView;
import app.main.core.task.Task;
import app.reader.core.thread.ThreadPool;
import app.reader.res.AppResources;
import app.reader.ui.widget.TitleBar;
import framework.page.BasePage;
import framework.page.PageHost;
import store.comment.dialog.CommentDraft;
import store.comment.dialog.JsonCommentDialog;
import store.comment.dialog.PublishCommentDialog;

/**
 * A page that shows a web address: a header with a back button and the document's title over a
 * WebView. The
 * page's script reaches the app through the object of {@link #newJavascriptImpl}, under the name
 * {@link #JS_BRIDGE}; the app answers a call through the callback that the script named
 * ({@link #web_notifyWeb}). Back goes back in the page's history first.
 */
public class WebPage extends BasePage implements VipStatusListener {
    /**
     * This is the name under which the script sees the bridge, window.app. It also forms the event
     * hook, window.app_onEvent.
     */
    public static final String JS_BRIDGE = "app";

    /**
     * This is the same object as webView, exposed to subclasses with its PageWebView type.
     */
    protected final PageWebView mWebView;
    /** What holds the web view in the page's content. */
    protected final View mWebRootView;
    private final WebView webView;
    /**
     * Set when the main frame fails to load, and cleared when the next page load starts.
     */
    private boolean pageError = false;
    private final TitleBar titleBar;
    private String pageTitle = "";

    /** The object that the page's script calls; subclasses add their calls. */
    public class JavascriptImpl {
        /** The page's script confirms the book's automatic payment; a store page of a book hears it. */
        @android.webkit.JavascriptInterface
        public void confirmAutoPay(String bookUuid) {
        }

        /** Runs the call's work off the main thread; a failure is the task's own to answer. */
        protected void runTask(final Task task) {
            // Bridge calls arrive on a WebView thread. Here an exception is only printed, so the
            // task has to report its own failure to the page.
            ThreadPool.execute(() -> {
                try {
                    task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }

        /** The store page asks for a review: the comment dialog; its draft (JSON) goes back, 0 submitted, 1 closed. */
        @JavascriptInterface
        public void publishComment(String data) throws JSONException {
            // Data that is not a JSON object throws before any dialog is made. Missing fields take
            // the opt defaults: "", 0 or false, except verifyContent, which defaults to true.
            final JSONObject params = new JSONObject(data);
            final String callbackId = params.optString("callbackId");
            // The dialog is built on the main thread through post, because bridge calls do not run
            // on it.
            webView.post(() -> new JsonCommentDialog(getContext(), params.optInt("score"), params.optString("title"),
                    params.optString("titleHint"), params.optString("content"), params.optString("contentHint"),
                    params.optBoolean("hasTitle"), params.optBoolean("hasRating"), params.optString("headerTitle"),
                    params.optString("cancelText"), params.optString("submitText"), params.optInt("maxLength"),
                    params.optString("maxLengthHint"), params.optBoolean("verifyContent", true),
                    result -> web_notifyWeb(callbackId, 0, result), result -> web_notifyWeb(callbackId, 1, result)).show());
        }

        /** As publishComment, with the review dialog that hands back a draft: 0 submitted, 1 closed. */
        @JavascriptInterface
        public void writeComment(String data) throws JSONException {
            final JSONObject params = new JSONObject(data);
            final String callbackId = params.optString("callbackId");
            // This runs on the main thread for the same reason as in publishComment.
            webView.post(() -> new PublishCommentDialog(getContext(), params.optInt("score"), params.optString("title"),
                    params.optString("titleHint"), params.optString("content"), params.optString("contentHint"),
                    params.optBoolean("hasTitle"), params.optBoolean("hasRating"), params.optString("headerTitle"),
                    params.optString("cancelText"), params.optString("submitText"), params.optInt("maxLength"),
                    params.optString("maxLengthHint"), (CommentDraft draft) -> {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("score", draft.score).put("title", draft.title).put("content", draft.content);
                        } catch (JSONException e) {
                            // the fields are plain values
                        }
                        // The code here reports anonymity: 0 when the draft is anonymous, 1 when
                        // it is not.
                        web_notifyWeb(callbackId, draft.anonymous ? 0 : 1, json);
                    }).show());
        }
    }

    /**
     * newJavascriptImpl and initContentView are called from this constructor, before a subclass's
     * own fields are set, so an override must not rely on them.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebPage(PageHost host) {
        super(host);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TitleBar(host);
        webView = mWebView = new PageWebView(host);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Each new load starts with no error.
                pageError = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure marks the page as failed; a failing image or script
                // inside the page does not.
                if (request.isForMainFrame()) {
                    pageError = true;
                    webPageError(app.reader.util.net.NetworkMonitor.getInstance().isNetworkAvailable());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Subclasses hear of the finish before they hear the content height.
                WebPage.this.onPageFinished(url);
                onPageHeightChange(view.getContentHeight());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A null title is stored as "". A title the document gives later always goes to
                // the bar's left.
                pageTitle = title == null ? "" : title;
                titleBar.setLeftTitle(pageTitle);
            }
        });
        webView.addJavascriptInterface(newJavascriptImpl(), JS_BRIDGE);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With a height of 0 and a weight of 1, the web view takes all the height below the title
        // bar.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mWebRootView = root;
        initContentView();
        // When a subclass's initContentView set another view, the web root goes into that view's
        // child tagged "web_root", and the title bar is hidden. That child must exist and be a
        // ViewGroup, or this throws.
        if (root.getParent() == null && getContentView() != root) {
            // A page of its own layout holds the web view where the layout marks its place (the tag "web_root").
            ((ViewGroup) getContentView().findViewWithTag("web_root")).addView(root);
            titleBar.setVisibility(TitleBar.GONE);
        }
        // The page starts with the store background; subclasses may set another.
        setRefreshStyle(RefreshStyle.RefreshMode.STORE);
    }

    /** Sets the page's content: the web view under its title bar; a page of its own layout sets that. */
    protected void initContentView() {
        setContentView((View) mWebRootView);
    }

    /** The address that the web view shows, "" before any. */
    public String getCurrentUrl() {
        // A null URL is returned as "".
        String url = webView.getUrl();
        return url == null ? "" : url;
    }

    /** Whether the last load of the page failed. */
    protected boolean checkPageError() {
        return pageError;
    }

    /** The page failed to load (with or without a network). */
    protected void webPageError(boolean hasNetwork) {
    }

    /** The loaded page's height (in the page's pixels). */
    public void onPageHeightChange(int newHeight) {
    }

    /** The list that the page is part of stopped scrolling: the script hears it. */
    public void notifyScrollEnd() {
        broadcastEvent("scrollEnd", "");
    }

    /** The user's VIP status changed (while the page is shown). */
    @Override
    public void onPrivilegeChanged(PrivilegeManager.VipStatus status) {
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // With no PrivilegeManager the page hears no VIP changes. onDetachFromStub removes the
        // listener again.
        if (PrivilegeManager.getInstance() != null) {
            PrivilegeManager.getInstance().addVipStatusListener(this);
        }
    }

    public static WebPage create(PageHost host) {
        return new WebPage(host);
    }

    protected JavascriptImpl newJavascriptImpl() {
        return new JavascriptImpl();
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        // A null or empty URL is ignored, and the current page stays.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /** A page without its title bar is shown as a popup over the page below rather than pushed. */
    public boolean transparent() {
        return titleBar.getVisibility() != TitleBar.VISIBLE;
    }

    public void setHasTitle(boolean hasTitle) {
        titleBar.setVisibility(hasTitle ? TitleBar.VISIBLE : TitleBar.GONE);
    }

    /** The colour behind the content: what shows when the page is pulled past its top. */
    public void setRefreshStyle(RefreshStyle.RefreshMode mode) {
        // Only COMIC picks the comic colour; every other mode gets the page colour.
        webView.setBackgroundColor(getResources().getColor(mode == RefreshStyle.RefreshMode.COMIC
                ? AppResources.ColorRes.general__loading_view__comic : AppResources.ColorRes.general__loading_view__page));
    }

    /** Names the page until its document gives its own title. */
    public void setPageTitle(String title) {
        pageTitle = title == null ? "" : title;
        titleBar.setLeftTitle(pageTitle);
    }

    /** The page's own title, "" until it has one. */
    public String getPageTitle() {
        return pageTitle;
    }

    /** Shows the page's title at the bar's left (true) or its centre. */
    public void setPageTitleLeft(boolean left) {
        // The title is shown in one place only, and the other place is cleared.
        titleBar.setLeftTitle(left ? pageTitle : "");
        titleBar.setCenterTitle(left ? "" : pageTitle);
    }

    /**
     * Answers the page's script: calls the function that it named with the code (0 is success)
     * and the results.
     */
    public void web_notifyWeb(final String callbackId, int code, Object... results) {
        // With no callback named, nothing is sent to the page.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        // Strings are quoted as JSON, and other values are added as their text. For example,
        // callbackId "cb", code 0 and the results "ok" and 5 give cb(0,"ok",5).
        StringBuilder script = new StringBuilder(callbackId).append('(').append(code);
        for (Object result : results) {
            script.append(',').append(result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result));
        }
        final String call = script.append(')').toString();
        // evaluateJavascript has to run on the main thread, so the call is posted to the web view.
        webView.post(() -> webView.evaluateJavascript(call, null));
    }

    /** Tells the page's script of an app event: the bridge's listeners of that name get the data. */
    public void broadcastEvent(String event, String data) {
        // Nothing happens when the page defines no window.app_onEvent. For example, "scrollEnd"
        // with "" gives window.app_onEvent && window.app_onEvent("scrollEnd","").
        final String call = "window." + JS_BRIDGE + "_onEvent && window." + JS_BRIDGE + "_onEvent("
                + JSONObject.quote(event) + "," + JSONObject.quote(data) + ")";
        webView.post(() -> webView.evaluateJavascript(call, null));
    }

    protected void onPageFinished(String url) {
    }

    @Override
    protected boolean onBack() {
        // Back steps through the page's own history first, and leaves the page only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Loading stops when the page leaves, and the VIP listener added on attach is removed.
        webView.stopLoading();
        if (PrivilegeManager.getInstance() != null) {
            PrivilegeManager.getInstance().removeVipStatusListener(this);
        }
    }
}
