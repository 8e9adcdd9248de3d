/*
 * Builds every store server URL the reader uses, from a base host chosen by a persisted store
 * type, and picks CDN addresses to swap in for store hosts. init creates the single instance,
 * which reads the store type from preferences and fills the URL fields through setStoreType, and
 * getInstance hands it out afterwards. Most URLs start from buildPrefix, which joins a
 * mode-dependent scheme with either a host saved through saveHost or the base URL of the current
 * type. loadCdnIps refreshes the Wi-Fi and WAP CDN address lists in ReaderEnv, which pickCdnHost
 * and findCdnHeader then read.
 */
package app.reader.main.store.market;

import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.book.model.BookItem;
import app.http.HttpHelper;
import app.http.SessionTask;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.reader.base.util.StatUrlParser;
import com.duokan.core.sys.NameValuePair;
import app.reader.core.log.Logger;

public final class MarketUrls
{
    /**
     * Used by pickCdnHost only when ReaderEnv holds no CDN addresses for the current network kind;
     * one of the two entries is chosen at random.
     */
    private static final String[] FALLBACK_CDN_IPS = {Strings.text(""), Strings.text("")};
    /**
     * Set once by init and returned by getInstance, so init must run before any getInstance call.
     */
    private static MarketUrls                    instance                   = null;
    private final        ReaderEnv               readerEnv;
    private final        AppConfig config;

    /**
     * Overwritten in the constructor by the stored preference. Only the value 1 counts as default
     * mode in isDefaultMode.
     */
    private       int                 storeType = 1;
    private       String              baseUrl   = null;
    private       String              urlFeed   = null;
    private       String              urlList   = null;
    private       String              urlDetail = null;
    private       String              urlRank   = null;
    private       String              urlRead   = null;
    private       String              urlUpdate = null;
    private       String              urlComment= null;
    private       String              urlCover  = null;
    private       String              urlOrder  = null;
    private       String              urlShelf  = null;
    private       String              urlStat   = null;
    private       String              urlCharge = null;
    private       String              urlBuy    = null;
    private       String              urlLogin  = null;
    private       String              urlRegister = null;
    private       String              urlSearch = null;
    private       String              urlHome   = null;
    private       String              urlSign  = null;
    private       String              urlDownload  = null;
    private       String              urlPay  = null;


    /**
     * The stored store type defaults to 1 when no preference exists. setStoreType is then called
     * so that every URL field is filled before the instance is used.
     */
    private MarketUrls(ReaderEnv readerEnv, AppConfig config)
    {
        this.readerEnv = readerEnv;
        this.config = config;
        storeType = this.readerEnv.getPrefInt(ReaderEnv.PrivatePref.STORE,
                Strings.text(""), 1);
        setStoreType(storeType);
    }

    /**
     * Swaps the encoded authority of url for host. String.replace changes every occurrence of the
     * authority text in the whole string, not only the one in the authority position. Both
     * arguments are passed to Logger's check as non-empty.
     */
    private String replaceHost(String url, String host)
    {
        Logger.get().check(!TextUtils.isEmpty(url));
        Logger.get().check(!TextUtils.isEmpty(host));
        Uri uri = Uri.parse(url);
        return url.replace(uri.getEncodedAuthority(), host);
    }

    public static void init(ReaderEnv readerEnv, AppConfig config)
    {
        assert instance == null;
        instance = new MarketUrls(readerEnv, config);
    }

    /**
     * Picks one of two scheme literals depending on whether the store is in default mode. Every
     * URL built from buildPrefix, joinPaths, buildPathWithPrefix or getSchemeUrl follows this
     * choice.
     */
    private String resolveScheme() {
        return isDefaultMode() ? Strings.text("") : Strings.text("");
    }

    /**
     * Returns "" in default mode, so a saved host only takes effect for store types other than 1.
     * Otherwise the preference is read and a leading literal is cut off: 7 characters for the
     * first literal, 8 for the second. A host matching neither is returned as stored.
     */
    private String readStoredHost() {
        if (isDefaultMode() || TextUtils.isEmpty(readerEnv.getPrefString(ReaderEnv.PrivatePref.STORE, Strings.text(""), ""))) {
            return "";
        }
        final String host = readerEnv.getPrefString(ReaderEnv.PrivatePref.STORE, Strings.text(""), "");
        if (host.startsWith(Strings.text("")))
            return host.substring(7);
        if (host.startsWith(Strings.text("")))
            return host.substring(8);
        return host;
    }

    /**
     * The common start of most URLs: scheme plus the resolved host. It is evaluated on every call,
     * so a change made by saveHost or setStoreType shows up in the next URL built.
     */
    private String buildPrefix() {
        return resolveScheme() + resolveHost();
    }

    /**
     * A non-empty saved host wins. An empty one falls back to the baseUrl of the current store
     * type.
     */
    private String resolveHost() {
        final String host = readStoredHost();
        if (!TextUtils.isEmpty(host))
            return host;
        return baseUrl;
    }

    public static MarketUrls getInstance()
    {
        assert instance != null;
        return instance;
    }

    /**
     * Yields "" for a null or empty value, so optional query parts vanish. For a value such as
     * "42" it returns a fixed literal followed by "42".
     */
    private String withParam(String value) {
        return TextUtils.isEmpty(value) ? "" : Strings.text("") + value;
    }

    /**
     * Signs prefix plus a fixed path through StatUrlParser.sign and then appends the given url
     * after a literal through appendParam. The methods that call this therefore return signed
     * URLs, unlike the plain getPrefix concatenations.
     */
    private String signUrl(String url) {
        return StatUrlParser.appendParam(StatUrlParser.sign(buildPrefix() + Strings.text("")), Strings.text("") + url).toString();
    }

    public String getUrlStat() {
        return urlStat;
    }

    public String getUrlCharge() {
        return urlCharge;
    }

    public String getUrlBuy() {
        return urlBuy;
    }
    public String getUrlSearch() {
        return urlSearch;
    }

    /**
     * Same resolution as resolveHost (saved host first, then baseUrl), but without the scheme.
     */
    public String getHostOrStored() {
        final String storedHost = readStoredHost();
        if (!TextUtils.isEmpty(storedHost))
            return storedHost;
        return baseUrl;
    }

    public String getPrefix() {
        return buildPrefix();
    }

    public final String getUrlApi() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlTop() {
        return getPrefix() + Strings.text("");
    }

    /**
     * Starts from getBaseUrl, so unlike the getPrefix-based getters it has no scheme and ignores
     * any saved host.
     */
    public final String getUrlBaseAlt() {
        return getBaseUrl() + Strings.text("");
    }
    public final String getUrlBaseSuffix() {
        return getBaseUrl() + Strings.text("");
    }
    public final String getUrlSubject() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlTopic() {
        return getPrefix() + Strings.text("");
    }

    public final String getUrlEditor() {
        return getPrefix() + Strings.text("");
    }

    public final String getUrlAuthor() {
        return getPrefix() + Strings.text("");
    }

    public final String getUrlPublisher() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlRanking() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlEvent() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlBanner() {
        return getPrefix() + Strings.text("");
    }
    public String getUrlFree() {
        return getPrefix() + Strings.text("");
    }
    public String getUrlVip() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlGift() {
        return getPrefix() + Strings.text("");
    }
    public final String getUrlLogin() {
        return urlLogin ;
    }

    public final String getUrlRegister() {
        return urlRegister ;
    }

    public final String getUrlSign() {
        return urlSign ;
    }

    public String getUrlMessage() {
        return getPrefix() + Strings.text("");
    }

    /**
     * Returns a fixed literal that does not depend on store type or host.
     */
    public String getUrlNone() {
        return Strings.text("");
    }

    public String getUrlPrefix() {
        return buildPrefix() + Strings.text("");
    }

    /**
     * path goes through withParam, so a null or empty path leaves only the fixed literal inside
     * the signed URL.
     */
    public final String buildUrl(String path) {
        return signUrl(Strings.text("") + withParam(path));
    }

    /**
     * Parameters are joined unencoded, in the order path, page, sortType, keyword. Callers must
     * encode any keyword that can hold reserved characters.
     */
    public final String buildUrl(String path, int page, String sortType, String keyword) {
        return getPrefix() + Strings.text("") + path + Strings.text("") + page
                + Strings.text("") + sortType
                + Strings.text("") + keyword;
    }

    /**
     * The timestamp is only added when sortType is positive. For example sortType 0 with timestamp
     * 1000 gives literal + path + literal, with no timestamp part.
     */
    public final String buildTimedUrl(String path, long timestamp, int sortType) {
        return signUrl(Strings.text("") + path
                + (sortType > 0 ? Strings.text("") + timestamp : "")
                + Strings.text(""));
    }

    /**
     * Only userId is percent-encoded through Uri.encode. bookId is appended raw, and the whole
     * book part is left out when bookId is null or empty.
     */
    public String buildEncodedUrl(String userId, String bookId) {
        final String suffix = TextUtils.isEmpty(bookId) ? "" : Strings.text("") + bookId;
        return signUrl(Strings.text("") + Uri.encode(userId) + suffix);
    }

    public final synchronized String buildUrl(String keyword, String timestamp, int pageSize, int total, String callback) {
        return getPrefix() + Strings.text("") + keyword + Strings.text("")
                + timestamp + Strings.text("") + pageSize
                + Strings.text("") + total
                + Strings.text("") + callback;
    }

    /**
     * bookId is encoded but userId and packageName are not, so callers must make sure those two
     * hold only URL-safe characters.
     */
    public final synchronized String buildUrl(String userId, String bookId, String packageName) {
        return getPrefix() + Strings.text("") + packageName
                + Strings.text("") + userId + Strings.text("") + Uri.encode(bookId);
    }

    /**
     * userId and name are encoded. type, bookId and source are inserted as given.
     */
    public final synchronized String buildUrl(String userId, String type, String bookId, String name, String source) {
        return getPrefix() + Strings.text("") + Uri.encode(userId)
                + Strings.text("") + type + Strings.text("")
                + bookId + Strings.text("") + Uri.encode(name)
                + Strings.text("") + source + Strings.text("");
    }

    /**
     * Uses baseUrl directly, so a saved host never applies here. The separator literal after the
     * base depends on whether exactly one path is given. Each path gets a trailing literal, and
     * the final substring drops the last character of the result.
     */
    public final String joinPaths(String[] paths) {
        String result = resolveScheme() + baseUrl + (paths.length == 1
                ?Strings.text("")
                :Strings.text(""));
        for (String path : paths) {
            result += path + Strings.text("");
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Any value other than 2 or 3, including 1, takes the default branch. The field still keeps
     * the value passed in, so for example 7 loads the default URLs while isDefaultMode reports
     * false. Every branch assigns the same set of fields, so switching types replaces all of them.
     */
    public void setStoreType(int storeType)
    {
        this.storeType = storeType;
        switch (this.storeType)
        {
            case 2:
            {
                baseUrl   = Strings.text("");
                urlFeed   = Strings.text("");
                urlList   = Strings.text("");
                urlDetail = Strings.text("");
                urlRank   = Strings.text("");
                urlUpdate = Strings.text("");
                urlCover  = Strings.text("");
                urlPay  = Strings.text("");
                urlOrder  = Strings.text("");
                urlShelf  = Strings.text("");
                urlStat   = Strings.text("");
                urlCharge = Strings.text("");
                urlBuy    = Strings.text("");
                urlLogin  = Strings.text("");
                urlRegister = Strings.text("");
                urlSearch = Strings.text("");
                urlHome = Strings.text("");
                urlComment= Strings.text("");
                urlDownload  = Strings.text("");
                urlSign  = Strings.text("");
                break;
            }

            case 3:
            {
                baseUrl   = Strings.text("");
                urlFeed   = Strings.text("");
                urlList   = Strings.text("");
                urlDetail = Strings.text("");
                urlRank   = Strings.text("");
                urlUpdate = Strings.text("");
                urlCover  = Strings.text("");
                urlPay  = Strings.text("");
                urlOrder  = Strings.text("");
                urlShelf  = Strings.text("");
                urlStat   = Strings.text("");
                urlCharge = Strings.text("");
                urlBuy    = Strings.text("");
                urlLogin  = Strings.text("");
                urlRegister = Strings.text("");
                urlSearch = Strings.text("");
                urlHome = Strings.text("");
                urlComment= Strings.text("");
                urlDownload  = Strings.text("");
                urlSign  = Strings.text("");
                break;
            }

            default:
            {
                baseUrl   = Strings.text("");
                urlFeed   = Strings.text("");
                urlList   = Strings.text("");
                urlDetail = Strings.text("");
                urlRank   = Strings.text("");
                urlUpdate = Strings.text("");
                urlCover  = Strings.text("");
                urlPay  = Strings.text("");
                urlOrder  = Strings.text("");
                urlShelf  = Strings.text("");
                urlStat   = Strings.text("");
                urlCharge = Strings.text("");
                urlBuy    = Strings.text("");
                urlLogin  = Strings.text("");
                urlRegister = Strings.text("");
                urlSearch = Strings.text("");
                urlHome = Strings.text("");
                urlComment= Strings.text("");
                urlDownload  = Strings.text("");
                urlSign  = Strings.text("");
                break;
            }
        }
    }

    /**
     * Reads Locale.getDefault three times and formats two values into a fixed template: the full
     * locale string, and the language joined to the country by a literal.
     */
    public String getLocaleUrl() {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage() + Strings.text("") + country;
        return String.format(Strings.text(""), Locale.getDefault().toString(), language);
    }

    public String getUrlAccount() {
        return getPrefix() + Strings.text("");
    }

    /**
     * Reads the Wi-Fi or WAP list from ReaderEnv depending on AppConfig.isWifiNetwork. The index
     * is (int)(random * length), always in 0..length-1; with 3 addresses and random 0.7 it is
     * (int)2.1 = 2. An empty list falls back to FALLBACK_CDN_IPS.
     */
    public String pickCdnHost()
    {
        String[] cdnIps;
        if (config.isWifiNetwork())
        {
            cdnIps = readerEnv.getMarketCDNIpOnWifi().toArray(new String[0]);
        }
        else
        {
            cdnIps = readerEnv.getMarketCDNIpOnWap().toArray(new String[0]);
        }
        if (cdnIps.length > 0)
        {
            return cdnIps[(int) (Math.random() * cdnIps.length)];
        }
        return FALLBACK_CDN_IPS[(int) (Math.random() * FALLBACK_CDN_IPS.length)];
    }

    public String getUrlBookshelf() {
        return signUrl(Strings.text(""));
    }

    /**
     * The index is appended as a decimal number between two fixed literals.
     */
    public final synchronized String buildIndexUrl(int index) {
        return getPrefix() + Strings.text("") + index
                + Strings.text("");
    }

    /**
     * Both branches sign the host unencoded. Only the literal put before it depends on whether
     * BookItem.isValidUrl accepts host.
     */
    public final String getUrlForHost(String host) {
        if (BookItem.isValidUrl(host))
            return signUrl(Strings.text("") + host);
        return signUrl(Strings.text("") + host);
    }

    public String buildParamUrl(String keyword, String query) {
        return getPrefix() + Strings.text("") + keyword + withParam(query);
    }

    /**
     * Returns null when CDN is disabled, when hosts is empty or when no host contains either
     * literal. Otherwise it stops at the first match and pairs that host with a copy whose
     * authority is replaced by a random CDN host from pickCdnHost.
     */
    public NameValuePair<String> findCdnHeader(String[] hosts)
    {
        if (config.isCdnEnabled() && hosts.length != 0)
        {
            for (String host : hosts)
            {
                if (host.contains( Strings.text("")) || host.contains(Strings.text("")))
                {
                    return new NameValuePair<String>(host, replaceHost(host, pickCdnHost()));
                }
            }
        }
        return null;
    }

    public String getUrlRecommend() {
        return signUrl(Strings.text(""));
    }

    /**
     * Like joinPaths, it builds on baseUrl rather than resolveHost, so a saved host is ignored.
     */
    public final String buildPathWithPrefix(String path) {
        return resolveScheme() + baseUrl
                + Strings.text("") + path
                + Strings.text("");
    }

    public final String buildUrlWithParam(String path, String query) {
        return getPrefix() + Strings.text("") + path + withParam(query);
    }

    public String getUrlNotice() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlPath(String path) {
        return getPrefix() + Strings.text("") + path;
    }

    public final synchronized String buildQueryUrl(String keyword, String query) {
        return getPrefix() + Strings.text("") + keyword + withParam(query);
    }

    public String getUrlActivity() {
        return signUrl(Strings.text(""));
    }

    public final String buildOptionalUrl(String value) {
        return getPrefix() + Strings.text("") + withParam(value);
    }

    public final synchronized String buildPairUrl(String userId, String bookId) {
        return getPrefix() + Strings.text("")
                + userId + Strings.text("") + bookId;
    }

    public String getUrlPromotion() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlOptional(String value) {
        return getPrefix() + Strings.text("") + withParam(value);
    }

    public String getUrlFavorite() {
        return signUrl(Strings.text(""));
    }

    public final String buildFavoritePath(String value) {
        return getPrefix() + Strings.text("") + value;
    }

    public String getUrlHistory() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlHistoryPath(String value) {
        return getPrefix() + Strings.text("") + value;
    }

    public String getUrlComment() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlCommentPath(String value) {
        return getPrefix() + Strings.text("") + value;
    }

    public String getUrlNovel() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlNovelPath(String value) {
        return getPrefix() + Strings.text("") + value;
    }

    public String getUrlComic() {
        return signUrl(Strings.text(""));
    }

    public final String getUrlComicPath(String value) {
        return getPrefix() + Strings.text("") + value;
    }

    public final String getUrlDownload() {
        return urlDownload;
    }

    public String buildDownloadUrl(String bookId) {
        return getPrefix() + Strings.text("") + bookId;
    }

    public final String getSchemeUrl() {
        return resolveScheme() + Strings.text("");
    }

    /**
     * Writes host into the STORE preference group and commits, so it lasts across restarts.
     * readStoredHost strips a recognised leading literal when reading, so the host may be saved
     * with or without it.
     */
    public void saveHost(String host) {
        readerEnv.setPrefString(ReaderEnv.PrivatePref.STORE, Strings.text(""), host);
        readerEnv.commitPrefs();
    }

    /**
     * True only for storeType 1. resolveScheme and readStoredHost depend on this test.
     */
    public boolean isDefaultMode() {
        return this.storeType == 1;
    }

    public boolean isNotDefaultMode() {
        return !this.isDefaultMode();
    }

    public int getStoreType() {
        return this.storeType;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getUrlFeed() {
        return this.urlFeed;
    }

    public String getUrlList() {
        return this.urlList;
    }

    public String getUrlDetail() {
        return this.urlDetail;
    }

    public String getUrlRank() {
        return this.urlRank;
    }
    /**
     * Unlike getUrlRank and its neighbours, which return fields, this is rebuilt from getPrefix on
     * each call.
     */
    public String getUrlRead() {
        return getPrefix() + Strings.text("");
    }

    public String getUrlCover() {
        return this.urlCover;
    }

    public String getUrlPay() {
        return this.urlPay;
    }

    /**
     * Does nothing when CDN is disabled. Otherwise the refresh runs in a SessionTask opened here,
     * and the results are written to ReaderEnv rather than returned.
     */
    public void loadCdnIps()
    {
        if (!config.isCdnEnabled())
        {
            return;
        }
        new SessionTask()
        {
            @Override
            protected void onSessionTry() throws Exception
            {
                // CDN addresses are refreshed at most once a day
                if (System.currentTimeMillis() - readerEnv.getLastGetCDNIpTime() < TimeUnit.DAYS.toMillis(1))
                {
                    return;
                }
                // The timestamp is stored before the request, so a failed request or a response
                // with the wrong status also blocks another attempt until a day has passed.
                readerEnv.setLastGetCDNIpTime(System.currentTimeMillis());
                JSONObject jsonResponse = new HttpHelper(this).fetchJson(Strings.text(""));
                // The two lists are replaced only when the status field equals the expected
                // literal. Any other response leaves the addresses saved earlier in place.
                if (jsonResponse.optString(Strings.text("")).equals(Strings.text("")))
                {
                    jsonResponse = jsonResponse.optJSONObject(Strings.text(""));
                    JSONObject cdnIpsWifi = jsonResponse.optJSONObject(Strings.text(""));
                    // Every array under every key of the Wi-Fi object is merged into one set. The
                    // HashSet removes addresses listed under several keys, and keys whose value is
                    // not an array are skipped.
                    Set<String> wifiCdnIps = new HashSet<String>();
                    for (Iterator<String> iter = cdnIpsWifi.keys(); iter.hasNext(); )
                    {
                        final String key = iter.next();
                        final JSONArray optValue = cdnIpsWifi.optJSONArray(key);
                        if (optValue != null)
                        {
                            for (int i = 0; i < optValue.length(); i++)
                            {
                                wifiCdnIps.add(optValue.getString(i));
                            }
                        }
                    }
                    JSONObject cdnIpsWap = jsonResponse.optJSONObject(Strings.text(""));
                    // Same merge as for Wi-Fi, applied to the WAP object.
                    Set<String> wapCdnIps = new HashSet<String>();
                    for (Iterator<String> iter = cdnIpsWap.keys(); iter.hasNext(); )
                    {
                        final String key = iter.next();
                        final JSONArray optValue = cdnIpsWap.optJSONArray(key);
                        if (optValue != null)
                        {
                            for (int i = 0; i < optValue.length(); i++)
                            {
                                wapCdnIps.add(optValue.getString(i));
                            }
                        }
                    }
                    // Both sets are stored together, after both have been fully built. pickCdnHost
                    // reads them on its next call.
                    readerEnv.setMarketCDNIpOnWifi(wifiCdnIps);
                    readerEnv.setMarketCDNIpOnWap(wapCdnIps);
                }
            }

            // Nothing is done after the task, whether it succeeds or fails, because the outcome
            // lives entirely in ReaderEnv.
            @Override
            protected void onSessionSucceeded()
            {

            }

            @Override
            protected void onSessionFailed()
            {
            }
        }.open();
    }
}
