package app.api.book;

import android.content.Context;

import com.duokan.reader.DkApp;

/**
 * Where the app's servers and pages are. The base address is a setting (the preference
 * "server_base_url"), so that a run can point the app at a server on this machine.
 */
public class AppConfig {
    /**
     * Created eagerly. getConfig, get, getInstance and instance all return this one object.
     */
    private static final AppConfig instance = new AppConfig();
    /**
     * Copy-on-write: setBaseUrl loops over a snapshot, so a listener added during a notification
     * is only told from the next change on.
     */
    private final java.util.concurrent.CopyOnWriteArrayList<ChangeListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Hears the settings change. */
    public interface ChangeListener {
        void onChanged(AppConfig config);
    }

    public static AppConfig getConfig() {
        return get();
    }

    public static AppConfig get() {
        return instance;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public static AppConfig instance() {
        return instance;
    }

    /** The base address of the app's servers. */
    public String baseUrl() {
        return getBaseUrl();
    }

    /** The device's network. */
    public static app.reader.util.net.NetworkMonitor getNetwork() {
        return app.reader.util.net.NetworkMonitor.getInstance();
    }

    /** The app's cache folder. */
    public java.io.File getCacheDir() {
        return DkApp.get().getCacheDir();
    }

    public String getBaseUrl() {
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("server_base_url", "http://localhost");
    }

    /** A setting by its name, or the default while it is not set. */
    public String getString(String name, String defaultValue) {
        // All settings live in the one private "app_config" preferences file.
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getString(name, defaultValue);
    }

    /** The servers' host: the base address. */
    public String getHost() {
        return getBaseUrl();
    }

    /** Which of the servers' environments the app uses (the preference "server_environment"; 3 is the test one). */
    public int getEnvironment() {
        // 0 while nothing is set.
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("server_environment", 0);
    }

    public void setBaseUrl(String url) {
        // apply() writes to disk in the background but updates the in-memory value first, so the
        // listeners told next already read the new address.
        DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", url).apply();
        // Listeners are told on the caller's thread, after the write.
        for (ChangeListener listener : listeners) {
            listener.onChanged(this);
        }
    }

    public void addListener(ChangeListener listener) {
        // A listener added twice is still told only once per change.
        listeners.addIfAbsent(listener);
    }

    /** Whether the settings allow the app's servers to be used now (the user has allowed web access). */
    public boolean isReady() {
        // Same answer as isEnabled: whether a network is present is not checked.
        return isEnabled();
    }

    /** Whether store requests may go through the CDN hosts (the preference "cdn_enabled", off unless set). */
    public boolean isCdnEnabled() {
        // Off while nothing is set.
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("cdn_enabled", false);
    }

    /**
     * The fallback source for a chapter's servers: the first of the urls and the proxy that fetches it (the
     * preference "chapter_proxy_url"), or null while no proxy is set.
     */
    public com.duokan.core.sys.NameValuePair<String> findMatch(String[] urls) {
        String proxy = getString("chapter_proxy_url", "");
        // No proxy, no urls, or an empty first url all give null. Only the first url is ever used.
        if (proxy.isEmpty() || urls.length == 0 || android.text.TextUtils.isEmpty(urls[0])) {
            return null;
        }
        return new com.duokan.core.sys.NameValuePair<>(urls[0], proxy);
    }

    /** Whether prefetching chapters is held back now: off Wi-Fi it is. */
    public boolean isPrefetchRestricted() {
        // With no network at all, prefetching counts as restricted too.
        return !isWifiNetwork();
    }

    /** Whether the device is on Wi-Fi now. */
    public boolean isWifiNetwork() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) DkApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A missing connectivity service or no active network counts as not being on Wi-Fi.
        return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** Whether every download may run now: the device is on Wi-Fi. */
    public boolean isDownloadAllowed() {
        // Same test as isWifiNetwork, so this is always the opposite of isPrefetchRestricted.
        return isWifiNetwork();
    }

    /** Whether downloads run on the mobile network now, each as its network policy allows. */
    public boolean isAutoTransferEnabled() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) DkApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // True only on a connected network other than Wi-Fi, such as mobile data. False with no
        // network.
        return info != null && info.isConnected() && info.getType() != android.net.ConnectivityManager.TYPE_WIFI;
    }

    /** The feedback forum's common questions. */
    public String getFeedbackUrl() {
        return getBaseUrl() + "/feedback";
    }

    /** Whether an upload is to be warned of: the device is on the mobile network. */
    public boolean shouldWarnOnMobile() {
        // Same answer as isAutoTransferEnabled.
        return isAutoTransferEnabled();
    }

    /** The user's own page: the personal tab's centre. */
    public String getPersonalCenterUrl() {
        return getBaseUrl() + "/personal";
    }

    /** The store's pages and lists. */
    public String getStoreUrl() {
        return getBaseUrl() + "/store";
    }

    /** A book's detail page in the store; a book found by its hash opens there too. */
    public String getDetailUrl(String bookId) {
        // The id is appended as it is, without encoding.
        return getStoreUrl() + "/book/" + bookId;
    }

    /** The link that a share of books carries: the book's page, or the store's list of the books. */
    public String buildShareUrl(String... bookIds) {
        // Exactly one id gives its detail page. Any other count gives the list: ids "1" and "2"
        // give <base>/store/books/1,2, and no ids give <base>/store/books/.
        if (bookIds.length == 1) {
            return getDetailUrl(bookIds[0]);
        }
        return getStoreUrl() + "/books/" + android.text.TextUtils.join(",", bookIds);
    }

    /** The link that a share of the books carries ({@link #buildShareUrl}). */
    public String format(String[] bookIds) {
        return buildShareUrl(bookIds);
    }

    /** The link that a share of no book carries: the store. */
    public String getDefaultContent() {
        return getStoreUrl();
    }

    public String getBookUrl(String bookId) {
        return getDetailUrl(bookId);
    }

    /** A serial's reading page in the store. */
    public String getReaderUrl(String bookId) {
        return getStoreUrl() + "/reader/" + bookId;
    }

    /**
     * A store page's address: a link of its own as it is, else the page of the kind ({@code pageType}:
     * 1 a book, 6 a serial, else a store page) under the store.
     */
    public String getPageUrl(String pageKey, int pageType, String pageUrl, String pageTitle) {
        // Only absolute http and https links are returned as they are.
        if (pageUrl.startsWith("http://") || pageUrl.startsWith("https://")) {
            return pageUrl;
        }
        // Type 1 with "123" gives <base>/store/book/123. Type 2 with "rank" gives
        // <base>/store/rank.
        return pageType == 1 || pageType == 6 ? getDetailUrl(pageUrl) : getStoreUrl(pageUrl);
    }

    /** A path under the store. */
    public String getStoreUrl(String path) {
        // A slash is added only when the path lacks one, so "x" and "/x" both give <base>/store/x.
        return getStoreUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    public String getSubscribeUrl() {
        return getStoreUrl() + "/subscribe";
    }

    /** The user's cloud shelf (the bought books). */
    public String getShelfUrl() {
        return getStoreUrl() + "/shelf";
    }

    public String getRecommendUrl() {
        return getStoreUrl() + "/recommend";
    }

    /** The user's coupons' page. */
    public String getCouponUrl() {
        return getBaseUrl() + "/coupon";
    }

    /** The VIP membership's page. */
    public String getVipUrl() {
        return getBaseUrl() + "/vip";
    }

    /** The store's rank lists. */
    public String getRankUrl() {
        return getBaseUrl() + "/rank";
    }

    /** Where the early-access flags come from. */
    public String getConfigUrl() {
        return getBaseUrl() + "/config";
    }

    /** The account server: signing in with an e-mail and a password. */
    public String getAccountUrl() {
        return getBaseUrl() + "/account";
    }

    /** Where the app's event reports go. */
    public String getUrl() {
        return getBaseUrl() + "/events";
    }

    public String getUserAgreementUrl() {
        return getBaseUrl() + "/agreement";
    }

    public String getPrivacyUrl() {
        return getBaseUrl() + "/privacy";
    }

    public String getPrivacyPolicyUrl() {
        return getPrivacyUrl();
    }

    /** The store's tabs: its pages of books, comics and help. */
    public String getFirstUrl() {
        return getBaseUrl() + "/store/first";
    }

    public String getSecondUrl() {
        return getBaseUrl() + "/store/second";
    }

    public String getThirdUrl() {
        return getBaseUrl() + "/store/third";
    }

    public String getComicUrl() {
        return getBaseUrl() + "/store/comic";
    }

    public String getLoadingUrl() {
        return getBaseUrl() + "/store/loading";
    }

    /** The store's content page, for a signed-in user. */
    public String getContentUrl() {
        return getStoreUrl() + "/content";
    }

    /** The store's web page for a guest. */
    public String getWebUrl() {
        return getStoreUrl() + "/web";
    }

    /** The store's results page for the words. */
    public String getSearchUrl(String words) {
        // The Uri builder encodes the words: "a b" becomes q=a%20b.
        return android.net.Uri.parse(getStoreUrl() + "/search").buildUpon().appendQueryParameter("q", words)
                .build().toString();
    }

    /**
     * A suggestion's search page: its link (on the store when it has no host of its own) with the
     * words and the kind of match.
     */
    public String build(String link, String words, String kind) {
        // A link with a scheme is kept as it is. Otherwise leading slashes are dropped, so "//s"
        // and "s" both become <base>/store/s.
        String url = link.contains("://") ? link : getStoreUrl() + "/" + link.replaceFirst("^/+", "");
        return android.net.Uri.parse(url).buildUpon().appendQueryParameter("q", words)
                .appendQueryParameter("kind", kind).build().toString();
    }

    public String getHelpUrl() {
        return getBaseUrl() + "/help";
    }

    /** Whether the app may go online (the user has allowed web access). */
    /** Whether the device is on a network now. */
    public boolean isNetworkAvailable() {
        return app.reader.util.net.NetworkMonitor.getInstance().isNetworkAvailable();
    }

    public boolean isEnabled() {
        // This is read from the app on every call, so the user's choice counts at once.
        return DkApp.get().isWebAccessEnabled();
    }

    /** Offline mode: the user has not allowed the app the web. */
    public boolean isOffline() {
        return !isEnabled();
    }

    public Class<?> getMainActivityClass() {
        return DkApp.get().getMainActivityClass();
    }

    /** The daily sign-in's page and service (the week's days, the sign-in, the lottery). */
    public String getSignInUrl() {
        return getBaseUrl() + "/task/sign_in";
    }

    /** The page that makes up missed sign-in days, for the amount (in coins). */
    public String getRedeemUrl(int amount) {
        // The amount goes in as decimal text: 30 gives <base>/task/sign_in/resign?amount=30.
        return android.net.Uri.parse(getSignInUrl() + "/resign").buildUpon()
                .appendQueryParameter("amount", String.valueOf(amount)).build().toString();
    }
}
