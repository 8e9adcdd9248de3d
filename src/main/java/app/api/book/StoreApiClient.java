/*
 * Wraps the book store's HTTP endpoints for the reader: each public method builds name/value
 * parameter pairs, sends them through the BaseApi request helpers, parses the JSON reply and
 * returns a ValueHolder whose statusCode is the server code, with value filled only once that code
 * is 0. Many public entry points switch on BookItem.typeOf to pick one of three families of
 * private or public helpers for SBK books, ABK books and all other books. Chapter lists arrive as
 * compact range strings, which are expanded into single ids; requests carry id lists the other
 * way, compressed by compressRanges. The account secret captured at construction is the one piece
 * of shared state, and it goes into the byte messages built by requestPaymentSign and
 * requestContentKey. Order-creating helpers map a few server codes to 0 before deciding whether to
 * build a PaymentOrder.
 */
package app.api.book;

import android.text.TextUtils;
import android.util.Base64;

import com.alipay.android.client.Aes;
import com.duokan.kernel.filterlib.DkfLib;
import com.duokan.reader.ReaderEnv;

import java.io.IOException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.util.Digests;
import app.reader.core.lifecycle.AppState;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import reader.earlyaccess.EarlyAccessManager;
import app.reader.main.store.market.MarketUrls;
import app.login.core.Account2;
import app.login.core.AccountSnapshot;
import app.book.model.BookItem;
import app.book.model.DownloadRecordTags;
import app.book.model.PageRequest;
import app.book.model.PageResult;
import app.pay.PayParams;
import app.cloud.books.PrivilegeQuota;
import app.cloud.books.PrivilegeManager.VipStatus;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.http.HttpResponse;
import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.client.reader.session.DeviceSession;
import app.client.reader.stats.Analytics;

public class StoreApiClient extends BaseApi {
  /**
   * Secret bytes mixed into the message buffers of requestPaymentSign and requestContentKey; both
   * constructors store an empty string rather than null when the account or its value is missing,
   * so getBytes on it cannot fail with a null pointer.
   */
  private final String mSecret;
  /**
   * Set by both constructors, but unlike mSecret it is copied without an emptiness check, so it
   * can be null when the account supplies a null value.
   */
  private final String mToken;

    /**
     * Builds a client from a live Account2 and passes it to BaseApi first; both fields are derived
     * from the account name here.
     */
    public StoreApiClient(SessionTask session, Account2 account) {
        super(session, account);
        // A null account skips every account read and leaves both fields as empty strings, so
        // later byte building still has a non-null secret.
        if (account == null) {
            this.mSecret = "";
            this.mToken = "";
            return;
        }
        // TextUtils.isEmpty covers both null and "", so mSecret ends up "" in either case.
        this.mSecret = TextUtils.isEmpty(account.getAccountName()) ? "" : account.getAccountName();
        this.mToken = account.getAccountName();
    }

    /**
     * Same as the Account2 constructor, but the values come from a snapshot's secret and token
     * fields instead of the account name.
     */
    public StoreApiClient(SessionTask session, AccountSnapshot account) {
        super(session, account);
        if (account == null) {
            this.mSecret = "";
            this.mToken = "";
            return;
        }
        // An empty or null snapshot secret becomes ""; the token is kept exactly as given, null
        // included.
        this.mSecret = TextUtils.isEmpty(account.secret) ? "" : account.secret;
        this.mToken = account.token;
    }

    /**
     * Encrypts content with the Aes helper and two fixed key values, then turns the bytes into a
     * one-line Base64 text; checkOrder uses it for the pay data of its last branch.
     */
    private String encodeParam(String content) {
        String base64 = null;
        try {
            byte[] encrypted = Aes.encrypt(content, Strings.decode(""), Strings.decodeAlt(""));
            // NO_WRAP keeps the Base64 output free of line breaks; the three replace calls then
            // run in order, so a character produced by one substitution can be changed again by a
            // later one.
            base64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
                    .replace(Strings.decode(""), Strings.decode(""))
                    .replace(Strings.decode(""), Strings.decode(""))
                    .replace(Strings.decode(""), Strings.decode(""));
        } catch (Throwable e) {
            // ignore
        }
        // Any Throwable from encryption or encoding is swallowed, so the caller gets null instead
        // of an exception and must cope with that value.
        return base64;
    }

    /**
     * Creates an unpaid order for one SBK book or chapter; reached through createOrderByType,
     * which passes the same relative id and download tags.
     */
    private ValueHolder createPurchaseOrder(String bookId, String relativeId, DownloadRecordTags tags) throws Exception {
        // The assert is only checked when assertions are enabled; otherwise a null bookId goes
        // straight into the parameter list.
        assert bookId != null;
        // Parameters alternate name, value, name, value, so every add of a name is followed by the
        // matching value.
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(Strings.decode(""));
        // The value of the second pair depends on whether MarketUrls is running outside its
        // default mode.
        arrParams.add(MarketUrls.getInstance().isNotDefaultMode() ? Strings.decode("") : Strings.decode(""));
        arrParams.add(Strings.decode(""));
        arrParams.add(bookId);
        arrParams.add(Strings.decode(""));
        arrParams.add(relativeId);
        arrParams.add(Strings.decode(""));
        arrParams.add(ReaderEnv.get().getDistChannel());
        arrParams.add(Strings.decode(""));
        arrParams.add(Strings.decode(""));
        // The download tags append their own name/value pairs after the fixed ones, so they must
        // keep the same alternating layout.
        tags.addTo(arrParams);
        // readBody returns the raw reply text, which is parsed here directly rather than through
        // parseResult.
        String str = readBody(send(newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0]))), Strings.decode(""));
        JSONObject detail = new JSONObject(str);
        ValueHolder<PaymentOrder> result = new ValueHolder<>();
        // getInt throws a JSONException when the status field is absent, which aborts the whole
        // call instead of returning a holder.
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""));
        // These codes are treated as success
        switch (result.statusCode) {
            // These three server codes are rewritten to 0 so the method goes on to build the
            // order, just as for a plain success.
            case 10012:
            case 10013:
            case 10019:
                result.statusCode = 0;
                break;
        }
        if (result.statusCode != 0) {
            return result;
        }
        result.value = new PaymentOrder();
        ((PaymentOrder) result.value).mPaymentMothodName = Strings.decode("");
        ((PaymentOrder) result.value).mBookUuid = bookId;
        ((PaymentOrder) result.value).mOrderStatus = OrderStatus.UNPAID;
        ((PaymentOrder) result.value).mPrice = (int) Math.round(detail.optDouble(Strings.decode(""), 0.0d) * 100.0d);
        ((PaymentOrder) result.value).mOrderUuid = detail.optString(Strings.decode(""));
        ((PaymentOrder) result.value).mPaymentEnvelop = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentId = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentSenderSign = URLDecoder.decode(detail.optString(Strings.decode("")));
        return result;
    }

    /**
     * Fetches which parts of one non-SBK, non-ABK book the user owns; getBookInfoByType routes
     * there for the default book type.
     */
    private ValueHolder getPurchasedBookInfo(String key) throws Exception {
        JSONObject obj = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), key})), Strings.decode(""));
        ValueHolder<BookInfo> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        // Any nonzero status returns at once with value left unset.
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = new BookInfo();
        ((BookInfo) ret.value).mBookUuid = key;
        long purchaseTime;
        try {
            // Purchase time is read in seconds; if the field is missing or not a number it falls
            // back to the current time in seconds so a BookInfo is still produced.
            purchaseTime = obj.getLong(Strings.decode(""));
        } catch (Exception e) {
            purchaseTime = System.currentTimeMillis() / 1000;
            e.printStackTrace();
        }
        ((BookInfo) ret.value).setPurchaseTimeInSeconds(purchaseTime);
        // A true whole-book flag marks the book entire and stores an empty chapter array, so
        // callers must check mEntire before reading the chapter ids.
        if (obj.has(Strings.decode("")) && obj.getBoolean(Strings.decode(""))) {
            ((BookInfo) ret.value).mEntire = true;
            ((BookInfo) ret.value).mPaidChapterId = new String[0];
        } else {
            // getString throws when the purchased list is absent, which ends the call with an
            // exception even though the status was 0.
            String purchasedText = obj.getString(Strings.decode(""));
            LinkedList<String> paidChapters = new LinkedList<>();
            // One fixed value of the purchased text means there are no chapters; it leaves the
            // list empty and skips the split.
            if (!TextUtils.equals(purchasedText, Strings.decode(""))) {
                String[] purchased = purchasedText.split(Strings.decode(""));
                for (int i = 0; i < purchased.length; i++) {
                    String entry = purchased[i];
                    // An entry holding the range separator expands into every id between its two
                    // ends, both ends included: a range of 5 to 8 adds 5, 6, 7 and 8.
                    if (entry.contains(Strings.decode(""))) {
                        String[] buf = entry.split(Strings.decode(""));
                        // Both ends go through Integer.valueOf, so a non-numeric end throws
                        // NumberFormatException out of the method; a range whose start exceeds its
                        // end adds nothing.
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else if (entry.matches(Strings.decode(""))) {
                        paidChapters.addLast(entry);
                    }
                }
            }
            ((BookInfo) ret.value).mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
        }
        return ret;
    }

    /**
     * Resolves the download data for one chapter of an ABK book; getBookDetailByType routes ABK
     * ids here.
     */
    private ValueHolder getChapterContent(String key, String cid) throws Exception {
        Request2 req = newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), key, Strings.decode(""), cid});
        HttpResponse response = send(req);
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<PageRequest> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        // Analytics records the response before the status check, so failed calls are counted too.
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        String url;
        StringBuilder sb = new StringBuilder();
        int i;
        // Every URL in the array is joined with newline separators; a single URL field, when
        // present, is appended after them, so a list of a and b plus c gives "a\nb\nc".
        if (obj.has(Strings.decode(""))) {
            JSONArray urls = obj.getJSONArray(Strings.decode(""));
            for (i = 0; i < urls.length(); i++) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(urls.getString(i));
            }
        }
        if (obj.has(Strings.decode(""))) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            url = obj.getString(Strings.decode(""));
            sb.append(url);
        }
        PageRequest pageRequest = new PageRequest();
        pageRequest.url = sb.toString();
        pageRequest.token = JsonHelper.optStringSafe(obj, Strings.decode(""));
        // -1 marks a missing value; anything not positive is treated as absent a few lines below.
        pageRequest.timeout = obj.optLong(Strings.decode(""), -1);
        // Headers are built from the status code, which at this point is always 0.
        pageRequest.headers = new PageResult(ret.statusCode);
        // When the reply gives no positive value, fetchContentLength makes one more blocking
        // network call on the joined URL; its -1 result on an I/O error is stored as is.
        if (pageRequest.timeout <= 0) {
            pageRequest.timeout = (long) fetchContentLength(pageRequest.url);
        }
        ret.value = pageRequest;
        return ret;
    }

    // Expands entries such as "3" or "5-8" into single chapter ids
    public static String[] parseChapterRanges(String pattern) {
        LinkedList<String> chapterIds = new LinkedList<>();
        for (String range : pattern.split(Strings.decode(""))) {
            try {
                String[] tmp = range.split(Strings.decode(""));
                // A single part is added as it stands, without any numeric check.
                if (tmp.length == 1) {
                    chapterIds.add(tmp[0]);
                } else if (tmp.length == 2) {
                    long cs = Long.valueOf(tmp[0]).longValue();
                    long ce = Long.valueOf(tmp[1]).longValue();
                    while (cs <= ce) {
                        chapterIds.add("" + cs);
                        // Breaking when cs equals ce, before the increment, means an upper bound
                        // of Long.MAX_VALUE cannot wrap cs around and loop forever.
                        if (cs == ce) {
                            break;
                        }
                        cs++;
                    }
                }
            } catch (Throwable th) {
                // ignore
            }
        }
        return (String[]) chapterIds.toArray(new String[0]);
    }

    /**
     * Same parsing as getPurchasedBookInfo, but the request also carries the device id;
     * getBookInfoByType routes ABK ids here.
     */
    private ValueHolder getBookPurchaseInfo(String key) throws Exception {
        JSONObject obj = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), key, Strings.decode(""), DeviceSession.getInstance().getDeviceId()})), Strings.decode(""));
        ValueHolder<BookInfo> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = new BookInfo();
        ((BookInfo) ret.value).mBookUuid = key;
        long purchaseTime;
        try {
            purchaseTime = obj.getLong(Strings.decode(""));
        } catch (Exception e) {
            purchaseTime = System.currentTimeMillis() / 1000;
            e.printStackTrace();
        }
        ((BookInfo) ret.value).setPurchaseTimeInSeconds(purchaseTime);
        // Whole-book purchases store an empty chapter array, as in the other single-book lookups.
        if (obj.has(Strings.decode("")) && obj.getBoolean(Strings.decode(""))) {
            ((BookInfo) ret.value).mEntire = true;
            ((BookInfo) ret.value).mPaidChapterId = new String[0];
        } else {
            String purchasedText = obj.getString(Strings.decode(""));
            LinkedList<String> paidChapters = new LinkedList<>();
            if (!TextUtils.equals(purchasedText, Strings.decode(""))) {
                String[] purchased = purchasedText.split(Strings.decode(""));
                for (int i = 0; i < purchased.length; i++) {
                    String entry = purchased[i];
                    if (entry.contains(Strings.decode(""))) {
                        String[] buf = entry.split(Strings.decode(""));
                        // The upper bound is parsed again on every loop test; a number beyond int
                        // range throws NumberFormatException.
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else if (entry.matches(Strings.decode(""))) {
                        paidChapters.addLast(entry);
                    }
                }
            }
            ((BookInfo) ret.value).mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
        }
        return ret;
    }

    /**
     * Fetches download data for several chapters of an ABK book in one request and returns a map
     * from chapter id to PageRequest.
     */
    private ValueHolder queryBookDetails(String key, String... queries) throws Exception {
        // compressRanges sorts the ids and joins consecutive ones into ranges, so the request
        // carries a short text rather than one pair per chapter.
        Request2 req = newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), key, Strings.decode(""), compressRanges(queries)});
        HttpResponse response = send(req);
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<Map<String, PageRequest>> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        ret.reason = obj.optString(Strings.decode(""));
        // The map is created before the status check, so even a failed holder carries an empty map
        // rather than null.
        ret.value = new HashMap();
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        int i;
        String id;
        // getJSONArray throws if the array is missing, even after a successful status.
        JSONArray ads = obj.getJSONArray(Strings.decode(""));
        for (i = 0; i < ads.length(); i++) {
            StringBuilder sb;
            JSONObject ad = ads.getJSONObject(i);
            // Each entry's id becomes its map key; a repeated id overwrites the earlier entry.
            id = ad.getString(Strings.decode(""));
            sb = new StringBuilder();
            int j;
            if (ad.has(Strings.decode(""))) {
                JSONArray urls = ad.getJSONArray(Strings.decode(""));
                for (j = 0; j < urls.length(); j++) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(urls.getString(j));
                }
            }
            if (ad.has(Strings.decode(""))) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(ad.getString(Strings.decode("")));
            }
            PageRequest adContent = new PageRequest();
            adContent.url = sb.toString();
            adContent.token = JsonHelper.optStringSafe(ad, Strings.decode(""));
            // As in getChapterContent, each entry without a positive value costs one extra
            // blocking request, so a reply with n such entries makes n additional connections.
            adContent.timeout = ad.optLong(Strings.decode(""), -1);
            if (adContent.timeout <= 0) {
                adContent.timeout = (long) fetchContentLength(adContent.url);
            }
            ((Map) ret.value).put(id, adContent);
        }
        return ret;
    }

    /**
     * Asks the server for a URL's size: the connection uses a fixed request method, and
     * getInputStream forces the request to be sent before the length is read.
     */
    private int fetchContentLength(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(Strings.decode(""));
            connection.getInputStream();
            // getContentLength is -1 when the server sends no length, the same value as the error
            // path.
            return connection.getContentLength();
        } catch (IOException e) {
            // Only IOException is caught (MalformedURLException included); other runtime errors,
            // such as a cast failure for a non-HTTP URL, still propagate.
            return -1;
        } finally {
            // The finally block disconnects on both the success and the error path once a
            // connection exists.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Creates an unpaid order for non-SBK books; compared with createPurchaseOrder it sends one
     * extra fixed pair and a pair whose value depends on vip, and it records analytics.
     */
    private ValueHolder createOrderRequest(String bookId, String relativeId, boolean vip, DownloadRecordTags tags) throws Exception {
        HttpResponse response;
        assert bookId != null;
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(Strings.decode(""));
        arrParams.add(MarketUrls.getInstance().isNotDefaultMode() ? Strings.decode("") : Strings.decode(""));
        arrParams.add(Strings.decode(""));
        arrParams.add(bookId);
        arrParams.add(Strings.decode(""));
        arrParams.add(relativeId);
        arrParams.add(Strings.decode(""));
        arrParams.add(ReaderEnv.get().getDistChannel());
        arrParams.add(Strings.decode(""));
        arrParams.add(Strings.decode(""));
        arrParams.add(Strings.decode(""));
        // The vip flag only chooses which fixed value is sent for this parameter.
        arrParams.add(!vip ? Strings.decode("") : Strings.decode(""));
        tags.addTo(arrParams);
        response = send(newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0])));
        JSONObject detail = new JSONObject(readBody(response, Strings.decode("")));
        ValueHolder<PaymentOrder> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""));
        // Analytics sees the raw server code, before the three success codes are mapped to 0.
        Analytics.getInstance().record(response, result);
        // These codes are treated as success
        switch (result.statusCode) {
            case 10012:
            case 10013:
            case 10019:
                result.statusCode = 0;
                break;
        }
        if (result.statusCode != 0) {
            return result;
        }
        result.value = new PaymentOrder();
        ((PaymentOrder) result.value).mPaymentMothodName = Strings.decode("");
        ((PaymentOrder) result.value).mBookUuid = bookId;
        ((PaymentOrder) result.value).mOrderStatus = OrderStatus.UNPAID;
        ((PaymentOrder) result.value).mPrice = (int) Math.round(detail.optDouble(Strings.decode(""), 0.0d) * 100.0d);
        ((PaymentOrder) result.value).mOrderUuid = detail.optString(Strings.decode(""));
        ((PaymentOrder) result.value).mPaymentEnvelop = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentId = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentSenderSign = URLDecoder.decode(detail.optString(Strings.decode("")));
        return result;
    }

    /**
     * Sends a ready-made request and returns a holder carrying only the status code; no value or
     * reason is set.
     */
    private ValueHolder parseOrderResult(Request2 request) throws Exception {
        JSONObject detail = parseResult(send(request), Strings.decode(""));
        ValueHolder<PaymentOrder> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        return result;
    }

    // Sorts the ids and joins runs of consecutive values into ranges
    public static String compressRanges(String... queries) {
        int start = 0;
        int[] padded = new int[queries.length];
        for (int i = 0; i < queries.length; i++) {
            padded[i] = Integer.valueOf(queries[i]).intValue();
        }
        // Sorting lets runs be found by comparing neighbours only.
        Arrays.sort(padded);
        LinkedList<String> wrapped = new LinkedList();
        int end = 0;
        while (start < padded.length) {
            // A run ends at the last element or where the next value is not exactly one more; for
            // 7, 3, 4, 5 the sorted array 3, 4, 5, 7 gives the run 3 to 5, then 7 alone.
            if (start == padded.length - 1 || padded[start] + 1 != padded[start + 1]) {
                // start equal to end means the run holds one value and is written without a range
                // separator.
                if (start == end) {
                    wrapped.add("" + padded[end]);
                } else {
                    wrapped.add(padded[end] + Strings.decode("") + padded[start]);
                }
                // end moves to the first index of the next run; a duplicate such as 3, 3, 4 breaks
                // the run, giving 3, then 3 to 4.
                end = start + 1;
            }
            start++;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : wrapped) {
            if (sb.length() > 0) {
                // The list separator is written only between items, never before the first.
                sb.append(Strings.decode(""));
            }
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Same parsing as getPurchasedBookInfo against a different endpoint; getBookInfoByType routes
     * SBK ids here.
     */
    private ValueHolder getSubscribedBookInfo(String key) throws Exception {
        JSONObject obj = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), key})), Strings.decode(""));
        ValueHolder<BookInfo> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = new BookInfo();
        ((BookInfo) ret.value).mBookUuid = key;
        long purchaseTime;
        try {
            purchaseTime = obj.getLong(Strings.decode(""));
        } catch (Exception e) {
            purchaseTime = System.currentTimeMillis() / 1000;
            e.printStackTrace();
        }
        ((BookInfo) ret.value).setPurchaseTimeInSeconds(purchaseTime);
        if (obj.has(Strings.decode("")) && obj.getBoolean(Strings.decode(""))) {
            ((BookInfo) ret.value).mEntire = true;
            ((BookInfo) ret.value).mPaidChapterId = new String[0];
        } else {
            String purchasedText = obj.getString(Strings.decode(""));
            LinkedList<String> paidChapters = new LinkedList<>();
            if (!TextUtils.equals(purchasedText, Strings.decode(""))) {
                String[] purchased = purchasedText.split(Strings.decode(""));
                for (int i = 0; i < purchased.length; i++) {
                    String entry = purchased[i];
                    if (entry.contains(Strings.decode(""))) {
                        String[] buf = entry.split(Strings.decode(""));
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else if (entry.matches(Strings.decode(""))) {
                        paidChapters.addLast(entry);
                    }
                }
            }
            ((BookInfo) ret.value).mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
        }
        return ret;
    }

    /**
     * Returns the whole reply object as the value on success; reason falls back to "" when absent
     * and is set even for failures.
     */
    public ValueHolder getUserAccount() throws Exception {
        JSONObject obj = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0])), Strings.decode(""));
        ValueHolder<JSONObject> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        ret.reason = JsonHelper.optStringOrDefault(obj, Strings.decode(""), "");
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = obj;
        return ret;
    }

    /**
     * Pages through the user's list; the optional filter pair is sent only when purchased is not
     * null, as the text true or false.
     */
    public ValueHolder getBookListPage(int pageIndex, int pageSize, Boolean purchased) throws Exception {
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(Strings.decode(""));
        arrParams.add(pageIndex + "");
        arrParams.add(Strings.decode(""));
        arrParams.add(pageSize + "");
        if (purchased != null) {
            arrParams.add(Strings.decode(""));
            arrParams.add(purchased + "");
        }
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0]))), Strings.decode(""));
        ValueHolder<OrderData[]> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        // reason is read with getString only after success, so a missing field throws rather than
        // defaulting.
        result.reason = detail.getString(Strings.decode(""));
        JSONArray books = detail.getJSONArray(Strings.decode(""));
        result.value = new OrderData[books.length()];
        // One formatter is built per call and reused for every entry of the loop.
        SimpleDateFormat formatter = new SimpleDateFormat(Strings.decode(""));
        for (int i = 0; i < books.length(); i++) {
            // The required fields are read with getString or getInt, so one entry missing any of
            // them fails the whole page.
            JSONObject order = books.getJSONObject(i);
            ((OrderData[]) result.value)[i] = new OrderData();
            ((OrderData[]) result.value)[i].mLinkUrl = order.getString(Strings.decode(""));
            ((OrderData[]) result.value)[i].mStatus = order.getInt(Strings.decode(""));
            ((OrderData[]) result.value)[i].mBookUuid = order.getString(Strings.decode(""));
            ((OrderData[]) result.value)[i].mBookTitle = order.getString(Strings.decode(""));
            ((OrderData[]) result.value)[i].mBookCover = order.getString(Strings.decode(""));
            ((OrderData[]) result.value)[i].mAuthor = JsonHelper.optStringSafe(order, Strings.decode(""));
            ((OrderData[]) result.value)[i].mEditor = JsonHelper.optStringSafe(order, Strings.decode(""));
            ((OrderData[]) result.value)[i].mReceiverId = JsonHelper.optStringSafe(order, Strings.decode(""));
            ((OrderData[]) result.value)[i].mNickName = JsonHelper.optStringSafe(order, Strings.decode(""));
            ((OrderData[]) result.value)[i].mIconUrl = JsonHelper.optStringSafe(order, Strings.decode(""));
            ((OrderData[]) result.value)[i].mWords = order.optString(Strings.decode(""));
            // An unparsable or missing date is replaced by the current time, so the entry is still
            // returned.
            try {
                ((OrderData[]) result.value)[i].mWordUpdatedTime = formatter.parse(order.getString(Strings.decode("")));
            } catch (Exception e) {
                e.printStackTrace();
                ((OrderData[]) result.value)[i].mWordUpdatedTime = new Date();
            }
            try {
                ((OrderData[]) result.value)[i].mStatusUpdatedTime = formatter.parse(order.getString(Strings.decode("")));
            } catch (Exception e2) {
                e2.printStackTrace();
                ((OrderData[]) result.value)[i].mStatusUpdatedTime = new Date();
            }
        }
        return result;
    }

    /**
     * Merges three book lists fetched one after another; the first failure is returned as that
     * sub-result itself, and the remaining requests are not sent.
     */
    public ValueHolder getChapterListByTime(long time) throws Exception {
        int i;
        ValueHolder<BookInfo[]> ret = new ValueHolder<>();
        ValueHolder<BookInfo[]> retSubscribed = getBookListByTime(time);
        if (retSubscribed.statusCode != 0) {
            ret.value = new BookInfo[0];
            ret.statusCode = retSubscribed.statusCode;
            ret.reason = retSubscribed.reason;
            return retSubscribed;
        }
        ValueHolder<BookInfo[]> retVip = getUpdatedBooks(time);
        if (retVip.statusCode != 0) {
            ret.value = new BookInfo[0];
            ret.statusCode = retVip.statusCode;
            ret.reason = retVip.reason;
            return retVip;
        }
        ValueHolder<BookInfo[]> retPurchased = getBookListFromTime(time);
        if (retPurchased.statusCode != 0) {
            ret.value = new BookInfo[0];
            ret.statusCode = retPurchased.statusCode;
            ret.reason = retPurchased.reason;
            return retPurchased;
        }
        // The arrays are concatenated in a fixed order: with lengths 2, 1 and 3 the result has 6
        // slots, where indexes 0 to 1 come from the first list, 2 from the second and 3 to 5 from
        // the third (index 3 maps to 3 − 2 − 1 = 0).
        ret.value = new BookInfo[((BookInfo[]) retSubscribed.value).length + ((BookInfo[]) retVip.value).length + ((BookInfo[]) retPurchased.value).length];
        for (i = 0; i < ((BookInfo[]) ret.value).length; i++) {
            if (i < ((BookInfo[]) retSubscribed.value).length) {
                ((BookInfo[]) ret.value)[i] = ((BookInfo[]) retSubscribed.value)[i];
            } else if (i < ((BookInfo[]) retSubscribed.value).length + ((BookInfo[]) retVip.value).length) {
                ((BookInfo[]) ret.value)[i] = ((BookInfo[]) retVip.value)[i - ((BookInfo[]) retSubscribed.value).length];
            } else {
                ((BookInfo[]) ret.value)[i] = ((BookInfo[]) retPurchased.value)[(i - ((BookInfo[]) retSubscribed.value).length) - ((BookInfo[]) retVip.value).length];
            }
        }
        // Success is reported only after all three requests returned status 0.
        ret.statusCode = 0;
        ret.reason = "";
        return ret;
    }

    /**
     * Picks the single-book lookup by id type: SBK, ABK, or any other type.
     */
    public ValueHolder getBookInfoByType(String bookId) throws Exception {
        switch (BookItem.typeOf(bookId)) {
            case SBK:
                return getSubscribedBookInfo(bookId);
            case ABK:
                return getBookPurchaseInfo(bookId);
            default:
                return getPurchasedBookInfo(bookId);
        }
    }

    /**
     * The pay URL is first given the book id and chapter count by buildRequestAlt, then wrapped by
     * newRequest with the early-access flags as JSON; on success the whole reply becomes the
     * value.
     */
    public ValueHolder getBookOrderInfo(String bookId,  int chapterCount) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, buildRequestAlt(true, MarketUrls.getInstance().getUrlPay() + Strings.decode(""), new String[]{Strings.decode(""), bookId, Strings.decode(""), String.valueOf(chapterCount)}), new String[]{Strings.decode(""), EarlyAccessManager.getInstance().flagsJson()})));
        ValueHolder<JSONObject> ret = new ValueHolder<>();
        ret.statusCode = detail.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = detail;
        return ret;
    }

    /**
     * Picks the chapter download lookup by id type: getChapterInfo for SBK, getChapterContent for
     * ABK, getChapterUrl for the rest.
     */
    public ValueHolder getBookDetailByType(String bookId, String relativeId) throws Exception {
        switch (BookItem.typeOf(bookId)) {
            case SBK:
                return getChapterInfo(bookId, relativeId);
            case ABK:
                return getChapterContent(bookId, relativeId);
            default:
                return getChapterUrl(bookId, relativeId);
        }
    }

    /**
     * Requests a window of the catalogue: offset and count are sent as decimal text, and the name
     * of the first parameter depends on whether BookItem.isFree accepts the id.
     */
    public ValueHolder getBookCatalog(String itemId, String chapterId, int offset, int count) throws Exception {
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(BookItem.isFree(itemId) ? Strings.decode("") : Strings.decode(""));
        arrParams.add(itemId);
        arrParams.add(Strings.decode(""));
        arrParams.add(chapterId);
        arrParams.add(Strings.decode(""));
        arrParams.add(offset + "");
        arrParams.add(Strings.decode(""));
        arrParams.add(count + "");
        JSONObject detail = parseResult(send(newRequest(true, buildRequestAlt(true, MarketUrls.getInstance().getUrlPay() + Strings.decode(""), (String[]) arrParams.toArray(new String[0])), new String[]{Strings.decode(""), EarlyAccessManager.getInstance().flagsJson()})));
        ValueHolder<JSONObject> ret = new ValueHolder<>();
        ret.statusCode = detail.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = detail;
        return ret;
    }

    /**
     * Asks the server to sign a payment and prepares the key and message bytes for it; the same
     * timestamp goes into the request and into the message, so both sides work from one value.
     */
    public ValueHolder requestPaymentSign(String orderId, String paymentId, String serviceName) throws Exception {
        assert orderId != null;
        assert paymentId != null;
        // Seconds since the epoch, as text.
        String timestamp = "" + System.currentTimeMillis() / 1000;
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), "" + timestamp, Strings.decode(""), orderId, Strings.decode(""), paymentId, Strings.decode(""), serviceName})), Strings.decode(""));
        ValueHolder<PageEntry> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""), "");
        if (result.statusCode != 0) {
            return result;
        }
        // getString throws when the sign field is absent; an empty sign returns a success holder
        // whose value stays unset.
        String sign = detail.getString(Strings.decode(""));
        if (TextUtils.isEmpty(sign)) {
            return result;
        }
        result.value = new PageEntry();
        ((PageEntry) result.value).type = 100;
        byte[] token = mSecret.getBytes(Strings.decode(""));
        byte[] time = timestamp.getBytes(Strings.decode(""));
        byte[] order = orderId.getBytes(Strings.decode(""));
        byte[] payment = serviceName.getBytes(Strings.decode(""));
        // The parts are separated and terminated by zero bytes
        byte[] message = new byte[((((token.length + time.length) + order.length) + payment.length) + 4)];
        // A new Java array already holds zeros, so the separator bytes are zero whether or not
        // this fill runs.
        Arrays.fill(message, (byte) 0);
        System.arraycopy(token, 0, message, 0, token.length);
        System.arraycopy(time, 0, message, token.length + 1, time.length);
        System.arraycopy(order, 0, message, (token.length + time.length) + 2, order.length);
        System.arraycopy(payment, 0, message, ((token.length + time.length) + order.length) + 3, payment.length);
        ((PageEntry) result.value).key = Digests.toBytes(sign);
        ((PageEntry) result.value).data = message;
        ((PageEntry) result.value).time = detail.getLong(Strings.decode("")) * 1000;
        ((PageEntry) result.value).enabled = detail.optInt(Strings.decode(""), 1) == 1;
        return result;
    }

    /**
     * SBK ids use createPurchaseOrder, which takes no vip argument, so vip only has an effect for
     * the other types.
     */
    public ValueHolder createOrderByType(String bookId, String relativeId, boolean vip,DownloadRecordTags tags) throws Exception {
        switch (BookItem.typeOf(bookId)) {
            case SBK:
                return createPurchaseOrder(bookId, relativeId,tags);
            default:
                return createOrderRequest(bookId, relativeId, vip,tags);
        }
    }

    /**
     * An empty or null url falls back to checkOrder against the store's own endpoint; otherwise
     * msg and the pay data are posted to the given url and only the status comes back.
     */
    public ValueHolder submitOrder(String url, PayParams orderParams, String msg) throws Exception {
        if (TextUtils.isEmpty(url)) {
            return checkOrder(orderParams, msg);
        }
        return parseOrderResult(newRequest(true, url, new String[]{Strings.decode(""), msg, Strings.decode(""), orderParams.getPayData()}));
    }

    /**
     * Bulk chapter lookup chosen by id type: queryBookMap for SBK, queryBookDetails for ABK,
     * queryBookGroup for the rest.
     */
    public ValueHolder queryBooks(String key, String... queries) throws Exception {
        switch (BookItem.typeOf(key)) {
            case SBK:
                return queryBookMap(key, queries);
            case ABK:
                return queryBookDetails(key, queries);
            default:
                return queryBookGroup(key, queries);
        }
    }

    /**
     * Verifies a payment by one of three routes chosen by the pay type in orderParams; every route
     * returns a status-only holder.
     */
    public ValueHolder checkOrder(PayParams orderParams, String msg) throws Exception {
        assert msg != null;
        if (TextUtils.equals(orderParams.getPayType(), Strings.decode(""))) {
            // The first pay type sends msg as the raw request body instead of as a parameter.
            JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0]).toBuilder().setBody(msg.getBytes(Strings.decode(""))).build()), Strings.decode(""));
            ValueHolder<?> result = new ValueHolder<Integer>();
            result.statusCode = detail.getInt(Strings.decode(""));
            return result;
        } else if (TextUtils.equals(orderParams.getPayType(), Strings.decode(""))) {
            return parseOrderResult(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), orderParams.getPayData()}));
        } else {
            // The last route sends the pay data encrypted by encodeParam, which can be null if the
            // encryption failed.
            return parseOrderResult(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), msg, Strings.decode(""), encodeParam(orderParams.getPayData())}));
        }
    }

    /**
     * Sends every argument under the same parameter name, so three values give three pairs; post
     * only picks which of two endpoints is called.
     */
    public ValueHolder signedRequest(boolean post, String... params) throws Exception {
        Request2 req;
        ArrayList<String> arrParams = new ArrayList<>();
        for (String str : params) {
            arrParams.add(Strings.decode(""));
            arrParams.add(str);
        }
        if (post) {
            req = newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0]));
        } else {
            req = newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0]));
        }
        JSONObject detail = parseResult(send(req), Strings.decode(""));
        ValueHolder<?> result = new ValueHolder<Integer>();
        result.statusCode = detail.getInt(Strings.decode(""));
        return result;
    }

    /**
     * Sends the ids in one batch request, joined by a fixed separator, and maps each top-level key
     * of the reply to its parsed chapter list.
     */
    public ValueHolder getBookShelf(String... aids) throws Exception {
        ValueHolder<Map<String, ChapterPurchaseList>> ret = new ValueHolder<>();
        JSONObject obj = parseResult(send(newBatchRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), TextUtils.join(Strings.decode(""), aids)})), Strings.decode(""));
        Map<String, ChapterPurchaseList> purchaseList = new HashMap();
        JSONArray names = obj.names();
        // A reply without keys yields an empty map rather than null.
        if (names == null || names.length() <= 0) {
            ret.value = purchaseList;
        } else {
            try {
                int i = 0;
                while (i < names.length()) {
                    String time = names.getString(i);
                    JSONArray json = obj.getJSONArray(time);
                    ChapterPurchaseList purchaseSubList = new ChapterPurchaseList(json);
                    // Lists without chapters are left out of the map.
                    if (purchaseSubList.chapters.length > 0) {
                        purchaseList.put(time, purchaseSubList);
                    }
                    i++;
                }
                ret.value = purchaseList;
            } catch (Exception e) {
                e.printStackTrace();
                return ret;
            }
        }
        return ret;
    }

    /**
     * On success the first object of an array in the reply becomes a VipStatus; reason falls back
     * to "".
     */
    public ValueHolder getHomeBanner() throws Exception {
        JSONObject payload = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0])), Strings.decode(""));
        ValueHolder<VipStatus> result = new ValueHolder<>();
        result.statusCode = payload.getInt(Strings.decode(""));
        result.reason = JsonHelper.optStringOrDefault(payload, Strings.decode(""), "");
        if (result.statusCode != 0) {
            return result;
        }
        JSONObject jb = payload.optJSONArray(Strings.decode("")).optJSONObject(0);
        result.value = new VipStatus(jb);
        return result;
    }

    /**
     * Fetches purchased books changed since a version; reason carries the text true or false,
     * telling whether the array held any entries.
     */
    public ValueHolder getPurchasedBookList(long version) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), String.valueOf(version)})));
        ValueHolder<PurchasedBook[]> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        // When the array is absent the value is an empty array and reason is false, still with
        // status 0.
        if (detail.has(Strings.decode(""))) {
            JSONArray books = detail.getJSONArray(Strings.decode(""));
            result.reason = String.valueOf(books.length() > 0 ? Boolean.TRUE : Boolean.FALSE);
            result.value = new PurchasedBook[books.length()];
            for (int i = 0; i < books.length(); i++) {
                JSONObject book = books.getJSONObject(i);
                ((PurchasedBook[]) result.value)[i] = new PurchasedBook();
                ((PurchasedBook[]) result.value)[i].mOrderUuid = book.getString(Strings.decode(""));
                ((PurchasedBook[]) result.value)[i].mTitle = book.getString(Strings.decode(""));
                ((PurchasedBook[]) result.value)[i].mCoverUri = book.getString(Strings.decode(""));
                ((PurchasedBook[]) result.value)[i].mAuthors = book.getString(Strings.decode(""))
                        .split(Strings.decodeAlt(""));
                String editors = book.optString(Strings.decode(""));
                if (!TextUtils.isEmpty(editors)) {
                    ((PurchasedBook[]) result.value)[i].mEditors = editors.split(Strings.decodeAlt(""));
                } else {
                    ((PurchasedBook[]) result.value)[i].mEditors = new String[0];
                }
                ((PurchasedBook[]) result.value)[i].mBookUuid = book.getString(Strings.decode(""));
                ((PurchasedBook[]) result.value)[i].mAd = book.optInt(Strings.decode(""), 0) == 1;
                long purchaseTime;
                try {
                    // Unlike the BookInfo parsers these fallbacks to the current time print
                    // nothing.
                    purchaseTime = book.getLong(Strings.decode(""));
                } catch (Exception e) {
                    purchaseTime = System.currentTimeMillis() / 1000;
                }
                ((PurchasedBook[]) result.value)[i].setPurchaseTimeInSeconds(purchaseTime);
                long updateTime;
                try {
                    updateTime = book.getLong(Strings.decode(""));
                } catch (Exception e) {
                    updateTime = System.currentTimeMillis() / 1000;
                }
                ((PurchasedBook[]) result.value)[i].mUpdateTime = updateTime;
                JSONArray jsonLabels = book.optJSONArray(Strings.decode(""));
                // Each label string is split into parts; when no labels are present the value
                // becomes a zero-by-zero String array, never null.
                if (jsonLabels != null && jsonLabels.length() >= 1) {
                    List<String[]> labels = new ArrayList<>(jsonLabels.length());
                    for (int j = 0; j < jsonLabels.length(); j++) {
                        String[] labelarr = jsonLabels.getString(j).split(Strings.decode(""));
                        if (labelarr.length > 0) {
                            labels.add(labelarr);
                        }
                    }
                    if (labels.size() > 0) {
                        ((PurchasedBook[]) result.value)[i].mLabels = (String[][]) labels.toArray(new String[0][]);
                    } else {
                        int[] iArr = new int[2];
                        ((PurchasedBook[]) result.value)[i].mLabels = (String[][]) Array.newInstance(String.class, iArr);
                    }
                } else {
                    int[] iArr = new int[2];
                    ((PurchasedBook[]) result.value)[i].mLabels = (String[][]) Array.newInstance(String.class, iArr);
                }
                try {
                    // An empty type means NORMAL; any other value is upper-cased and looked up by
                    // enum name, and an unknown name throws inside the try and also gives NORMAL.
                    String type = JsonHelper.optStringSafe(book, Strings.decode(""));
                    ((PurchasedBook[]) result.value)[i].mType = TextUtils.isEmpty(type) ? PurchaseType.NORMAL
                            : PurchaseType.valueOf(type.toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                    ((PurchasedBook[]) result.value)[i].mType = PurchaseType.NORMAL;
                }
                ((PurchasedBook[]) result.value)[i].mIsHide = book.getInt(Strings.decode("")) == 100;
            }
        } else {
            result.value = new PurchasedBook[0];
            result.reason = String.valueOf(Boolean.FALSE);
        }
        return result;
    }

    /**
     * Creates an order for a named payment method; unlike the other order builders it takes the
     * book id from the reply, not from the argument, and sets no order status.
     */
    public ValueHolder createOrderRecord(String paymentMothod, String bookId) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), bookId, Strings.decode(""), paymentMothod, Strings.decode(""), ReaderEnv.get().getDistChannel()})), Strings.decode(""));
        ValueHolder<PaymentOrder> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        result.value = new PaymentOrder();
        // reason is reused to carry an optional text field from the reply.
        result.reason = JsonHelper.optStringSafe(detail, Strings.decode(""));
        ((PaymentOrder) result.value).mPaymentMothodName = paymentMothod;
        ((PaymentOrder) result.value).mOrderUuid = detail.getString(Strings.decode(""));
        ((PaymentOrder) result.value).mBookUuid = detail.getString(Strings.decode(""));
        ((PaymentOrder) result.value).mPrice = (int) Math.round(detail.optDouble(Strings.decode(""), 0.0d) * 100.0d);
        ((PaymentOrder) result.value).mPaymentEnvelop = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentId = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentSenderSign = URLDecoder.decode(detail.optString(Strings.decode("")));
        return result;
    }

    /**
     * Like createOrderRequest, but vip adds the device id as an extra pair instead of switching a
     * flag value.
     */
    public ValueHolder createOrderWithFlag(String bookUuid, String chapterUuid, boolean vip,DownloadRecordTags tags) throws Exception {
        HttpResponse response;
        assert bookUuid != null;
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(Strings.decode(""));
        arrParams.add(MarketUrls.getInstance().isNotDefaultMode() ? Strings.decode("") : Strings.decode(""));
        arrParams.add(Strings.decode(""));
        arrParams.add(bookUuid);
        arrParams.add(Strings.decode(""));
        arrParams.add(chapterUuid);
        arrParams.add(Strings.decode(""));
        arrParams.add(ReaderEnv.get().getDistChannel());
        arrParams.add(Strings.decode(""));
        arrParams.add(Strings.decode(""));
        if (vip) {
            arrParams.add(Strings.decode(""));
            arrParams.add(DeviceSession.getInstance().getDeviceId());
        }
        tags.addTo(arrParams);
        response = send(newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0])));
        JSONObject detail = new JSONObject(readBody(response, Strings.decode("")));
        ValueHolder<PaymentOrder> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""));
        Analytics.getInstance().record(response, result);
        // These codes are treated as success
        switch (result.statusCode) {
            case 10012:
            case 10013:
            case 10019:
                result.statusCode = 0;
                break;
        }
        if (result.statusCode != 0) {
            return result;
        }
        result.value = new PaymentOrder();
        ((PaymentOrder) result.value).mPaymentMothodName = Strings.decode("");
        ((PaymentOrder) result.value).mBookUuid = bookUuid;
        ((PaymentOrder) result.value).mOrderStatus = OrderStatus.UNPAID;
        ((PaymentOrder) result.value).mPrice = (int) Math.round(detail.optDouble(Strings.decode(""), 0.0d) * 100.0d);
        ((PaymentOrder) result.value).mOrderUuid = detail.optString(Strings.decode(""));
        ((PaymentOrder) result.value).mPaymentEnvelop = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentId = URLDecoder.decode(detail.optString(Strings.decode("")));
        ((PaymentOrder) result.value).mPaymentSenderSign = URLDecoder.decode(detail.optString(Strings.decode("")));
        return result;
    }

    /**
     * Same parsing as queryBookDetails, but entries keep whatever URLs the reply gives and no
     * timeout or content length is filled in.
     */
    public ValueHolder queryBookGroup(String key, String... queries) throws Exception {
        HttpResponse response = send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), key, Strings.decode(""), compressRanges(queries)}));
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<Map<String, PageRequest>> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        ret.reason = obj.optString(Strings.decode(""));
        ret.value = new HashMap();
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        int i;
        String id;
        JSONArray ads = obj.getJSONArray(Strings.decode(""));
        for (i = 0; i < ads.length(); i++) {
            StringBuilder sb;
            JSONObject ad = ads.getJSONObject(i);
            id = ad.getString(Strings.decode(""));
            sb = new StringBuilder();
            int j;
            if (ad.has(Strings.decode(""))) {
                JSONArray urls = ad.getJSONArray(Strings.decode(""));
                for (j = 0; j < urls.length(); j++) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(urls.getString(j));
                }
            }
            if (ad.has(Strings.decode(""))) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(ad.getString(Strings.decode("")));
            }
            PageRequest adContent = new PageRequest();
            adContent.url = sb.toString();
            adContent.token = JsonHelper.optStringSafe(ad, Strings.decode(""));
            ((Map) ret.value).put(id, adContent);
        }
        return ret;
    }

    /**
     * Splits the ids by type into three parameter lists and sends one request per non-empty list;
     * with no ids nothing is sent and the status is 0.
     */
    public ValueHolder batchRequest(boolean post, String... bookIds) throws Exception {
        ArrayList<String> arrParamsAbks = new ArrayList();
        ArrayList<String> arrParamsSubscribed = new ArrayList();
        ArrayList<String> arrParamsPurchased = new ArrayList();
        for (String strId : bookIds) {
            switch (BookItem.typeOf(strId)) {
                case SBK:
                    arrParamsSubscribed.add(Strings.decode(""));
                    arrParamsSubscribed.add(strId);
                    break;
                case ABK:
                    arrParamsAbks.add(Strings.decode(""));
                    arrParamsAbks.add(strId);
                    break;
                default:
                    arrParamsPurchased.add(Strings.decode(""));
                    arrParamsPurchased.add(strId);
                    break;
            }
        }
        // The three endpoints share the base URL; post only picks which suffix each of them gets.
        String requestPurchased = getBaseUrl() + Strings.decode("");
        String requestSubscribed = getBaseUrl() + Strings.decode("");
        String requestAbks = getBaseUrl() + Strings.decode("");
        if (post) {
            requestPurchased = requestPurchased + Strings.decode("");
            requestSubscribed = requestSubscribed + Strings.decode("");
            requestAbks = requestAbks + Strings.decode("");
        } else {
            requestPurchased = requestPurchased + Strings.decode("");
            requestSubscribed = requestSubscribed + Strings.decode("");
            requestAbks = requestAbks + Strings.decode("");
        }
        JSONObject detailPurchased = null;
        JSONObject detailSubscribed = null;
        JSONObject detailAbks = null;
        if (!arrParamsPurchased.isEmpty()) {
            detailPurchased = parseResult(send(newRequest(true, requestPurchased, (String[]) arrParamsPurchased.toArray(new String[0]))), Strings.decode(""));
        }
        if (!arrParamsSubscribed.isEmpty()) {
            detailSubscribed = parseResult(send(newRequest(true, requestSubscribed, (String[]) arrParamsSubscribed.toArray(new String[0]))), Strings.decode(""));
        }
        if (!arrParamsAbks.isEmpty()) {
            detailAbks = parseResult(send(newRequest(true, requestAbks, (String[]) arrParamsAbks.toArray(new String[0]))), Strings.decode(""));
        }
        ValueHolder<?> result = new ValueHolder<Integer>();
        // The status is the sum of the codes of the requests actually sent, so it is 0 when each
        // of them returned 0.
        result.statusCode = (detailPurchased != null ? detailPurchased.getInt(Strings.decode("")) : 0) + (detailSubscribed != null ? detailSubscribed.getInt(Strings.decode("")) : 0) + (detailAbks != null ? detailAbks.getInt(Strings.decode("")) : 0);
        return result;
    }

    /**
     * Builds a PrivilegeQuota whenever the reply holds the quota object, even when the status is
     * nonzero.
     */
    public ValueHolder getCategoryList() throws Exception {
        JSONObject payload = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0])), Strings.decode(""));
        ValueHolder<PrivilegeQuota> result = new ValueHolder<>();
        result.statusCode = payload.getInt(Strings.decode(""));
        result.reason = JsonHelper.optStringOrDefault(payload, Strings.decode(""), "");
        JSONObject quotaJson = payload.optJSONObject(Strings.decode(""));
        if (quotaJson != null) {
            result.value = new PrivilegeQuota(quotaJson);
        }
        return result;
    }

    /**
     * Fetches books changed since a version and returns them as an array of BookInfo; the full
     * reply is logged only in debuggable builds.
     */
    public ValueHolder getBookListByTime(long version) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), String.valueOf(version)})), Strings.decode(""));
        ValueHolder<BookInfo[]> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        if (AppState.getInstance().isDebuggable()) {
            Logger logger = Logger.getInstance();
            LogLevel logLevel = LogLevel.INFO;
            String str = Strings.decode("");
            logger.log(logLevel, str, Strings.decode("") + detail.toString());
        }
        // The required fields are read with getString or getInt, so one incomplete entry aborts
        // the whole list.
        JSONArray books = detail.getJSONArray(Strings.decode(""));
        LinkedList<BookInfo> bookUuids = new LinkedList();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            BookInfo ad = new BookInfo();
            ad.mTitle = book.getString(Strings.decode(""));
            ad.mCoverUri = book.getString(Strings.decode(""));
            ad.mLatest = book.getString(Strings.decode(""));
            ad.mLatestId = book.getString(Strings.decode(""));
            ad.mChapterCount = book.getInt(Strings.decode(""));
            ad.mFinish = book.optBoolean(Strings.decode(""));
            ad.mBookUuid = book.getString(Strings.decode(""));
            String author = book.optString(Strings.decode(""));
            if (TextUtils.isEmpty(author)) {
                ad.mAuthors = new String[0];
            } else {
                ad.mAuthors = author.split(Strings.decodeAlt(""));
            }
            long purchaseTime;
            try {
                purchaseTime = book.getLong(Strings.decode(""));
            } catch (Exception e) {
                e.printStackTrace();
                purchaseTime = System.currentTimeMillis() / 1000;
            }
            ad.setPurchaseTimeInSeconds(purchaseTime);
            if (book.has(Strings.decode("")) && book.getBoolean(Strings.decode(""))) {
                ad.mEntire = true;
                ad.mPaidChapterId = new String[0];
            } else {
                // Unlike the single-book lookups, entries without the range separator are all kept
                // without a pattern check.
                String[] purchased = book.getString(Strings.decode("")).split(Strings.decode(""));
                LinkedList<String> paidChapters = new LinkedList();
                for (int k = 0; k < purchased.length; k++) {
                    if (purchased[k].contains(Strings.decode(""))) {
                        String[] buf = purchased[k].split(Strings.decode(""));
                        // An entry holding the separator expands inclusively, so a range of 10 to
                        // 12 adds 10, 11 and 12.
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else {
                        paidChapters.addLast(purchased[k]);
                    }
                }
                ad.mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
            }
            JSONArray jsonLabels = book.optJSONArray(Strings.decode(""));
            int j;
            // A missing or empty label array gives a zero-by-zero array instead of null.
            if (jsonLabels == null || jsonLabels.length() < 1) {
                int[] iArr = new int[2];
                ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
            } else {
                List<String[]> labels = new ArrayList<>(jsonLabels.length());
                for (j = 0; j < jsonLabels.length(); j++) {
                    String labelsSp = jsonLabels.getString(j);
                    String[] labelarr = labelsSp.split(Strings.decode(""));
                    if (labelarr.length > 0) {
                        labels.add(labelarr);
                    }
                }
                if (labels.size() > 0) {
                    ad.mLabels = (String[][]) labels.toArray(new String[0][]);
                } else {
                    int[] iArr = new int[2];
                    ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
                }
            }
            bookUuids.add(ad);
        }
        result.value = bookUuids.toArray(new BookInfo[0]);
        return result;
    }

    /**
     * Returns only the status and reason of an order query, with no value.
     */
    public ValueHolder getOrderStatus(String orderId, String bookId) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), orderId, Strings.decode(""), bookId})), Strings.decode(""));
        ValueHolder<?> result = new ValueHolder<Integer>();
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""));
        return result;
    }

    /**
     * Bulk SBK chapter lookup; entries whose action equals a fixed value get a composite text
     * built from the action and two required fields instead of a URL list.
     */
    public ValueHolder queryBookMap(String key, String... queries) throws Exception {
        HttpResponse response = send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), key, Strings.decode(""), compressRanges(queries)}));
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<Map<String, PageRequest>> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        ret.reason = obj.optString(Strings.decode(""));
        ret.value = new HashMap();
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        int i;
        String id;
        JSONArray ads = obj.getJSONArray(Strings.decode(""));
        for (i = 0; i < ads.length(); i++) {
            StringBuilder sb;
            JSONObject ad = ads.getJSONObject(i);
            id = ad.getString(Strings.decode(""));
            sb = new StringBuilder();
            int j;
            String action = ad.optString(Strings.decode(""), "");
            if (TextUtils.equals(action, Strings.decode(""))) {
                // The pieces are appended in a fixed order; getString throws if either field is
                // missing in such an entry.
                sb.append(Strings.decode("") + action);
                sb.append(Strings.decode(""));
                sb.append(Strings.decode("") + ad.getString(Strings.decode("")));
                sb.append(Strings.decode("") + ad.getString(Strings.decode("")));
            } else {
                if (ad.has(Strings.decode(""))) {
                    JSONArray urls = ad.getJSONArray(Strings.decode(""));
                    for (j = 0; j < urls.length(); j++) {
                        if (sb.length() > 0) {
                            sb.append('\n');
                        }
                        sb.append(urls.getString(j));
                    }
                }
                if (ad.has(Strings.decode(""))) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(ad.getString(Strings.decode("")));
                }
            }
            PageRequest adContent = new PageRequest();
            adContent.url = sb.toString();
            adContent.token = JsonHelper.optStringSafe(ad, Strings.decode(""));
            ((Map) ret.value).put(id, adContent);
        }
        return ret;
    }

    /**
     * Uses the promotion URL; the first coupon that parses and reports itself valid wins, and if
     * none does the value is an empty CouponInfo.
     */
    public ValueHolder getFirstValidConfig() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, MarketUrls.getInstance().getUrlPromotion(), new String[0])), Strings.decode(""));
        ValueHolder<CouponInfo> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        JSONArray config = detail.getJSONArray(Strings.decode(""));
        for (int i = 0; i < config.length(); i++) {
            CouponInfo cp = CouponInfo.parse(config.getJSONObject(i));
            if (cp != null && cp.isValid()) {
                result.value = cp;
                return result;
            }
        }
        result.value = new CouponInfo();
        return result;
    }

    /** The best coupon the store offers the user now (a coupon with no id when there is none). */
    public ValueHolder getBestConfig() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0])), Strings.decode(""));
        ValueHolder<CouponInfo> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode == 0) {
            CouponInfo coupon = CouponInfo.parse(detail.optJSONObject(Strings.decode("")));
            // CouponInfo.parse may return null, and a default coupon then stands in; on failure
            // the value stays unset.
            result.value = coupon != null ? coupon : new CouponInfo();
        }
        return result;
    }

    /** The version of the coupons that the store recommends to show a dot for. */
    public ValueHolder getRecommendConfig() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[0])), Strings.decode(""));
        ValueHolder<app.reader.core.cloud.store.BaseDrawable> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        // The recommended value is parsed only on success, with a fixed second argument to parse.
        if (result.statusCode == 0) {
            result.value = app.reader.core.cloud.store.BaseDrawable.parse(detail.optJSONObject(Strings.decode("")), Strings.decode(""));
        }
        return result;
    }

    /**
     * Like getBookListByTime, but returns a List, skips the debug log and reads no paid chapters.
     */
    public ValueHolder getBookListWithStatus(long version) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), String.valueOf(version)})), Strings.decode(""));
        ValueHolder<List<BookInfo>> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        JSONArray books = detail.getJSONArray(Strings.decode(""));
        LinkedList<BookInfo> retBooks = new LinkedList();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            BookInfo ad = new BookInfo();
            ad.mTitle = book.getString(Strings.decode(""));
            ad.mCoverUri = book.getString(Strings.decode(""));
            ad.mLatest = book.getString(Strings.decode(""));
            ad.mLatestId = book.getString(Strings.decode(""));
            ad.mChapterCount = book.getInt(Strings.decode(""));
            ad.mFinish = book.optBoolean(Strings.decode(""));
            ad.mBookUuid = book.getString(Strings.decode(""));
            String author = book.optString(Strings.decode(""));
            if (TextUtils.isEmpty(author)) {
                ad.mAuthors = new String[0];
            } else {
                ad.mAuthors = author.split(Strings.decodeAlt(""));
            }
            long purchaseTime;
            try {
                purchaseTime = book.getLong(Strings.decode(""));
            } catch (Exception e) {
                e.printStackTrace();
                purchaseTime = System.currentTimeMillis() / 1000;
            }
            ad.setPurchaseTimeInSeconds(purchaseTime);
            JSONArray jsonLabels = book.optJSONArray(Strings.decode(""));
            int j;
            if (jsonLabels == null || jsonLabels.length() < 1) {
                int[] iArr = new int[2];
                ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
            } else {
                List<String[]> labels = new ArrayList<>(jsonLabels.length());
                for (j = 0; j < jsonLabels.length(); j++) {
                    String labelsSp = jsonLabels.getString(j);
                    String[] labelarr = labelsSp.split(Strings.decode(""));
                    if (labelarr.length > 0) {
                        labels.add(labelarr);
                    }
                }
                if (labels.size() > 0) {
                    ad.mLabels = (String[][]) labels.toArray(new String[0][]);
                } else {
                    int[] iArr = new int[2];
                    ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
                }
            }
            retBooks.add(ad);
        }
        result.value = retBooks;
        return result;
    }

    /**
     * Chapter lookup for the default book type; unlike getChapterContent it sets no headers and
     * leaves a missing timeout at -1 without a network probe.
     */
    public ValueHolder getChapterUrl(String key, String cid) throws Exception {
        Request2 req = newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), key, Strings.decode(""), cid});
        HttpResponse response = send(req);
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<PageRequest> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        String url;
        StringBuilder sb = new StringBuilder();
        int i;
        if (obj.has(Strings.decode(""))) {
            JSONArray urls = obj.getJSONArray(Strings.decode(""));
            for (i = 0; i < urls.length(); i++) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(urls.getString(i));
            }
        }
        if (obj.has(Strings.decode(""))) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            url = obj.getString(Strings.decode(""));
            sb.append(url);
        }
        PageRequest pageRequest = new PageRequest();
        pageRequest.url = sb.toString();
        pageRequest.token = JsonHelper.optStringSafe(obj, Strings.decode(""));
        pageRequest.timeout = obj.optLong(Strings.decode(""), -1);
        ret.value = pageRequest;
        return ret;
    }

    /**
     * Picks the coupon with the largest timestamp; on ties the earliest index wins, so timestamps
     * 5, 9, 9 select index 1.
     */
    public ValueHolder getLatestCoupon() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, MarketUrls.getInstance().getUrlPromotion(), new String[0])), Strings.decode(""));
        ValueHolder<CouponInfo> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        List<CouponInfo> coupons = CouponInfo.parseList(detail.getJSONArray(Strings.decode("")));
        if (coupons != null && !coupons.isEmpty()) {
            long latestTime = 0;
            int latestIndex = 0;
            for (int i = 0; i < coupons.size(); i++) {
                CouponInfo cp = coupons.get(i);
                if (cp != null && cp.getTimestamp() > latestTime) {
                    latestTime = cp.getTimestamp();
                    latestIndex = i;
                }
            }
            // When no coupon has a positive timestamp the value is an empty CouponInfo; a null or
            // empty list leaves the value unset, still with status 0.
            if (latestTime > 0) {
                result.value = coupons.get(latestIndex);
                return result;
            }
            result.value = new CouponInfo();
            return result;
        }
        return result;
    }

    /**
     * Like getBookListByTime, but each entry also gets a type id and a hide flag that is true for
     * the value 100.
     */
    public ValueHolder getUpdatedBooks(long version) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), String.valueOf(version)})), Strings.decode(""));
        ValueHolder<BookInfo[]> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        if (AppState.getInstance().isDebuggable()) {
            Logger logger = Logger.getInstance();
            LogLevel logLevel = LogLevel.INFO;
            String str = Strings.decode("");
            logger.log(logLevel, str, Strings.decode("") + detail.toString());
        }
        JSONArray books = detail.getJSONArray(Strings.decode(""));
        LinkedList<BookInfo> bookUuids = new LinkedList();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            BookInfo ad = new BookInfo();
            ad.mTitle = book.getString(Strings.decode(""));
            ad.mCoverUri = book.getString(Strings.decode(""));
            ad.mLatest = book.getString(Strings.decode(""));
            ad.mLatestId = book.getString(Strings.decode(""));
            ad.mChapterCount = book.getInt(Strings.decode(""));
            ad.mFinish = book.optBoolean(Strings.decode(""));
            ad.mBookUuid = book.getString(Strings.decode(""));
            ad.mTypeId = book.optString(Strings.decode(""));
            ad.mIsHide = book.getInt(Strings.decode("")) == 100;
            String author = book.optString(Strings.decode(""));
            if (TextUtils.isEmpty(author)) {
                ad.mAuthors = new String[0];
            } else {
                ad.mAuthors = author.split(Strings.decodeAlt(""));
            }
            long purchaseTime;
            try {
                purchaseTime = book.getLong(Strings.decode(""));
            } catch (Exception e) {
                e.printStackTrace();
                purchaseTime = System.currentTimeMillis() / 1000;
            }
            ad.setPurchaseTimeInSeconds(purchaseTime);
            if (book.has(Strings.decode("")) && book.getBoolean(Strings.decode(""))) {
                ad.mEntire = true;
                ad.mPaidChapterId = new String[0];
            } else {
                String[] purchased = book.getString(Strings.decode("")).split(Strings.decode(""));
                LinkedList<String> paidChapters = new LinkedList();
                for (int k = 0; k < purchased.length; k++) {
                    if (purchased[k].contains(Strings.decode(""))) {
                        String[] buf = purchased[k].split(Strings.decode(""));
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else {
                        paidChapters.addLast(purchased[k]);
                    }
                }
                ad.mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
            }
            JSONArray jsonLabels = book.optJSONArray(Strings.decode(""));
            int j;
            if (jsonLabels == null || jsonLabels.length() < 1) {
                int[] iArr = new int[2];
                ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
            } else {
                List<String[]> labels = new ArrayList<>(jsonLabels.length());
                for (j = 0; j < jsonLabels.length(); j++) {
                    String labelsSp = jsonLabels.getString(j);
                    String[] labelarr = labelsSp.split(Strings.decode(""));
                    if (labelarr.length > 0) {
                        labels.add(labelarr);
                    }
                }
                if (labels.size() > 0) {
                    ad.mLabels = (String[][]) labels.toArray(new String[0][]);
                } else {
                    int[] iArr = new int[2];
                    ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
                }
            }
            bookUuids.add(ad);
        }
        result.value = bookUuids.toArray(new BookInfo[0]);
        return result;
    }

    /**
     * Requests the key for one chapter and builds the message that goes with it; a fresh random
     * nonce is sent with the request and mixed into the message, so each call differs.
     */
    public ValueHolder requestContentKey(String bookId, String chapterId) throws Exception {
        assert bookId != null;
        assert chapterId != null;
        String nonce = UUID.randomUUID().toString();
        HttpResponse response = send(newRequest(true, getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), bookId, Strings.decode(""), bookId, Strings.decode(""), chapterId, Strings.decode(""), nonce}));
        JSONObject detail = parseResult(response, Strings.decode(""));
        ValueHolder<PageEntry> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        Analytics.getInstance().record(response, result);
        // Status 30000 is treated as success, after analytics has recorded the original code.
        if (result.statusCode == 30000) {
            result.statusCode = 0;
        }
        // The type defaults to 1 when absent; it chooses the message layout below.
        int type = detail.optInt(Strings.decode(""), 1);
        String key = detail.optString(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        // An empty key returns success with the value unset.
        if (TextUtils.isEmpty(key)) {
            return result;
        }
        result.value = new PageEntry();
        ((PageEntry) result.value).type = type;
        if (type == 1) {
            // Concatenation of the MD5 digests of each part
            byte[] secretHash = DkfLib.md5Encode(mSecret.getBytes(Strings.decode("")));
            byte[] bookHash = DkfLib.md5Encode(bookId.getBytes(Strings.decode("")));
            byte[] bookHashAgain = DkfLib.md5Encode(bookId.getBytes(Strings.decode("")));
            byte[] nonceHash = DkfLib.md5Encode(nonce.getBytes(Strings.decode("")));
            byte[] message = new byte[secretHash.length + bookHash.length + bookHashAgain.length + nonceHash.length];
            System.arraycopy(secretHash, 0, message, 0, secretHash.length);
            System.arraycopy(bookHash, 0, message, secretHash.length, bookHash.length);
            System.arraycopy(bookHashAgain, 0, message, secretHash.length + bookHash.length, bookHashAgain.length);
            System.arraycopy(nonceHash, 0, message, secretHash.length + bookHash.length + bookHashAgain.length, nonceHash.length);
            ((PageEntry) result.value).key = Digests.toBytes(key);
            ((PageEntry) result.value).data = message;
        } else if (type == 2) {
            // The parts are separated and terminated by zero bytes
            byte[] token = mSecret.getBytes(Strings.decode(""));
            byte[] book = bookId.getBytes(Strings.decode(""));
            byte[] bookAgain = bookId.getBytes(Strings.decode(""));
            byte[] nonceBytes = nonce.getBytes(Strings.decode(""));
            byte[] message = new byte[token.length + book.length + bookAgain.length + nonceBytes.length + 4];
            Arrays.fill(message, (byte) 0);
            System.arraycopy(token, 0, message, 0, token.length);
            System.arraycopy(book, 0, message, token.length + 1, book.length);
            System.arraycopy(bookAgain, 0, message, token.length + book.length + 2, bookAgain.length);
            System.arraycopy(nonceBytes, 0, message, token.length + book.length + bookAgain.length + 3, nonceBytes.length);
            // The key text is copied into a buffer one byte longer, so it always ends with a zero
            // byte.
            byte[] keyBytes = key.getBytes(Strings.decode(""));
            ((PageEntry) result.value).key = new byte[keyBytes.length + 1];
            Arrays.fill(((PageEntry) result.value).key, (byte) 0);
            System.arraycopy(keyBytes, 0, ((PageEntry) result.value).key, 0, keyBytes.length);
            ((PageEntry) result.value).data = message;
        } else {
            // An unknown type leaves the value null while the status stays 0.
            result.value = null;
        }
        return result;
    }

    /**
     * Same selection as getLatestCoupon, applied to events from the event URL.
     */
    public ValueHolder getLatestEvent() throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, MarketUrls.getInstance().getUrlEvent(), new String[0])), Strings.decode(""));
        ValueHolder<EventInfo> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        List<EventInfo> events = EventInfo.parseList(detail.getJSONArray(Strings.decode("")));
        if (events != null && !events.isEmpty()) {
            long latestTime = 0;
            int latestIndex = 0;
            for (int i = 0; i < events.size(); i++) {
                EventInfo event = events.get(i);
                if (event != null && event.getTimestamp() > latestTime) {
                    latestTime = event.getTimestamp();
                    latestIndex = i;
                }
            }
            if (latestTime > 0) {
                result.value = events.get(latestIndex);
                return result;
            }
            result.value = new EventInfo();
            return result;
        }
        return result;
    }

    /**
     * Like getUpdatedBooks, but the request also carries the device id; getChapterListByTime calls
     * it last.
     */
    public ValueHolder getBookListFromTime(long version) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""),
                        String.valueOf(version), Strings.decode(""), DeviceSession.getInstance().getDeviceId()}))
                , Strings.decode(""));
        ValueHolder<BookInfo[]> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        if (AppState.getInstance().isDebuggable()) {
            Logger logger = Logger.getInstance();
            LogLevel logLevel = LogLevel.INFO;
            String str = Strings.decode("");
            logger.log(logLevel, str, Strings.decode("") + detail.toString());
        }
        JSONArray books = detail.getJSONArray(Strings.decode(""));
        LinkedList<BookInfo> bookUuids = new LinkedList();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            BookInfo ad = new BookInfo();
            ad.mTitle = book.getString(Strings.decode(""));
            ad.mCoverUri = book.getString(Strings.decode(""));
            ad.mLatest = book.getString(Strings.decode(""));
            ad.mLatestId = book.getString(Strings.decode(""));
            ad.mChapterCount = book.getInt(Strings.decode(""));
            ad.mFinish = book.optBoolean(Strings.decode(""));
            ad.mBookUuid = book.getString(Strings.decode(""));
            ad.mTypeId = book.optString(Strings.decode(""));
            ad.mIsHide = book.getInt(Strings.decode("")) == 100;
            String author = book.optString(Strings.decode(""));
            if (TextUtils.isEmpty(author)) {
                ad.mAuthors = new String[0];
            } else {
                ad.mAuthors = author.split(Strings.decodeAlt(""));
            }
            long purchaseTime;
            try {
                purchaseTime = book.getLong(Strings.decode(""));
            } catch (Exception e) {
                e.printStackTrace();
                purchaseTime = System.currentTimeMillis() / 1000;
            }
            ad.setPurchaseTimeInSeconds(purchaseTime);
            if (book.has(Strings.decode("")) && book.getBoolean(Strings.decode(""))) {
                ad.mEntire = true;
                ad.mPaidChapterId = new String[0];
            } else {
                String[] purchased = book.getString(Strings.decode("")).split(Strings.decode(""));
                LinkedList<String> paidChapters = new LinkedList();
                for (int k = 0; k < purchased.length; k++) {
                    if (purchased[k].contains(Strings.decode(""))) {
                        String[] buf = purchased[k].split(Strings.decode(""));
                        for (long x = Integer.valueOf(buf[0]); x <= Integer.valueOf(buf[1]); x++) {
                            paidChapters.addLast(String.valueOf(x));
                        }
                    } else {
                        paidChapters.addLast(purchased[k]);
                    }
                }
                ad.mPaidChapterId = (String[]) paidChapters.toArray(new String[0]);
            }
            JSONArray jsonLabels = book.optJSONArray(Strings.decode(""));
            int j;
            if (jsonLabels == null || jsonLabels.length() < 1) {
                int[] iArr = new int[2];
                ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
            } else {
                List<String[]> labels = new ArrayList<>(jsonLabels.length());
                for (j = 0; j < jsonLabels.length(); j++) {
                    String labelsSp = jsonLabels.getString(j);
                    String[] labelarr = labelsSp.split(Strings.decode(""));
                    if (labelarr.length > 0) {
                        labels.add(labelarr);
                    }
                }
                if (labels.size() > 0) {
                    ad.mLabels = (String[][]) labels.toArray(new String[0][]);
                } else {
                    int[] iArr = new int[2];
                    ad.mLabels = (String[][]) Array.newInstance(String.class, iArr);
                }
            }
            bookUuids.add(ad);
        }
        result.value = bookUuids.toArray(new BookInfo[0]);
        return result;
    }

    /**
     * SBK chapter lookup; an entry with the fixed action value builds a composite text, while any
     * other action joins the URLs as getChapterUrl does.
     */
    public ValueHolder getChapterInfo(String bookUuid, String chapterUuid) throws Exception {
        Request2 req = newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), bookUuid, Strings.decode(""), chapterUuid});
        HttpResponse response = send(req);
        JSONObject obj = parseResult(response, Strings.decode(""));
        ValueHolder<PageRequest> ret = new ValueHolder<>();
        ret.statusCode = obj.getInt(Strings.decode(""));
        Analytics.getInstance().record(response, ret);
        if (ret.statusCode != 0) {
            return ret;
        }
        int i;
        StringBuilder sb = new StringBuilder();
        String action = obj.optString(Strings.decode(""), "");
        if (TextUtils.equals(action, Strings.decode(""))) {
            sb.append(Strings.decode("") + action);
            sb.append(Strings.decode(""));
            sb.append(Strings.decode("") + obj.getString(Strings.decode("")));
            sb.append(Strings.decode("") + obj.getString(Strings.decode("")));
        } else {
            if (obj.has(Strings.decode(""))) {
                JSONArray urls = obj.getJSONArray(Strings.decode(""));
                for (i = 0; i < urls.length(); i++) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(urls.getString(i));
                }
            }
            if (obj.has(Strings.decode(""))) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(obj.getString(Strings.decode("")));
            }
        }
        PageRequest pageRequest = new PageRequest();
        pageRequest.url = sb.toString();
        pageRequest.token = JsonHelper.optStringSafe(obj, Strings.decode(""));
        pageRequest.timeout = obj.optLong(Strings.decode(""), -1);
        ret.value = pageRequest;
        return ret;
    }

    /**
     * The API URL is read from MarketUrls on every call, so a mode change there takes effect on
     * the next request; subclasses can point the client elsewhere.
     */
    protected String getBaseUrl() {
        return MarketUrls.getInstance().getUrlApi();
    }

    /**
     * Reads one order message; the required fields throw when absent, and an unparsable date falls
     * back to the current time.
     */
    public ValueHolder getOrderMessage(String orderId) throws Exception {
        JSONObject detail = parseResult(send(newRequest(true, getBaseUrl() + Strings.decode(""), new String[]{Strings.decode(""), orderId})), Strings.decode(""));
        ValueHolder<OrderMessage> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        result.value = new OrderMessage();
        ((OrderMessage) result.value).mOrderUuid = detail.getString(Strings.decode(""));
        ((OrderMessage) result.value).mFromUuid = detail.getString(Strings.decode(""));
        ((OrderMessage) result.value).mMessage = detail.getString(Strings.decode(""));
        SimpleDateFormat formatter = new SimpleDateFormat(Strings.decode(""));
        try {
            ((OrderMessage) result.value).mTime = formatter.parse(detail.getString(Strings.decode("")));
        } catch (Exception e) {
            e.printStackTrace();
            ((OrderMessage) result.value).mTime = new Date();
        }
        return result;
    }

    /**
     * Reads a named configuration; the raw reply is parsed directly, and on success the value is a
     * nested object that is null when absent.
     */
    public ValueHolder getConfigObject(String name) throws Exception {
        ArrayList<String> arrParams = new ArrayList<>();
        arrParams.add(Strings.decode(""));
        arrParams.add(name);
        JSONObject detail = new JSONObject(readBody(send(newRequest(true, getBaseUrl() + Strings.decode(""), (String[]) arrParams.toArray(new String[0]))), Strings.decode("")));
        ValueHolder<JSONObject> result = new ValueHolder<>();
        result.statusCode = detail.getInt(Strings.decode(""));
        result.reason = detail.optString(Strings.decode(""));
        if (result.statusCode != 0) {
            return result;
        }
        result.value = detail.optJSONObject(Strings.decode(""));
        return result;
    }
}
