/*
 * Talks to the book service over HTTP. Each public method builds a query as alternating key and
 * value strings, sends it as a POST or GET to a path appended to AppConfig's base URL through the
 * inherited createPostRequest or createGetRequest, execute and parseJson, and packs the JSON reply
 * into a ValueHolder. Many methods copy a status field into statusCode and return early when it is
 * non-zero, leaving value null. fetchShelfBooks first resolves the day's free book id, which is
 * cached in DisplaySettings or else fetched and cached, and may claim that book before listing the
 * shelf. fetch wraps fetchChangeLog in a SessionTask that builds its own instance with that task
 * and the current account, then reports the page and whether more entries remain to a Callback.
 */
package com.zalratec.app.books.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.JsonHelper;
import com.zalratec.app.common.DisplaySettings;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import com.app.reader.api.book.PageAnnotation;
import app.http.ValueHolder;
import app.http.Request2;
import app.cloud.books.BookShelf;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.book.model.NoteAnchor;
import app.book.model.LocalizedText;
import ad.landing.AdInfo;
import app.api.book.AppConfig;
import app.api.book.BaseApi;
import app.api.book.Category;
import app.api.book.CategoryParser;
import app.api.book.HashHelper;
import app.reader.core.store.api.BookInfo2;

/**
 * Extends BaseApi, whose createPostRequest, createGetRequest, addHeader, execute and parseJson
 * carry out the network and JSON work; the methods here only assemble queries and map replies into
 * ValueHolder fields.
 */
public class PageContent extends BaseApi {

    /**
     * The task and snapshot go straight to BaseApi. fetch does not send its request through the
     * instance it is called on; it builds a new one bound to its own SessionTask and the current
     * account.
     */
    public PageContent(SessionTask task, AccountSnapshot snapshot) {
        super(task, snapshot);
    }

    /**
     * 拉取当前用户信息
     *
     * @return ValueHolder#value 为 String
     */
    public ValueHolder fetchAccountInfo() throws Exception {
        // Query items alternate key then value. When no user is logged in the list stays empty and
        // the POST carries no parameters.
        final ArrayList<String> queryList = new ArrayList<>();
        if (AccountManager.getInstance().isLoggedIn()) {
            queryList.add(Strings.decode(""));
            queryList.add(Strings.decode(""));
        }

        final Request2 request = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                queryList.toArray(new String[0]));

        // The reply is parsed as a JSON object; its status field decides whether the value field
        // is read at all.
        final JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        ret.statusCode = resp.getInt(Strings.decode(""));
        // A non-zero status returns at once with value left null, so callers must check statusCode
        // before reading value.
        if (ret.statusCode != 0) { return ret; }
        // optString yields an empty string instead of throwing when the field is absent.
        ret.value = resp.optString(Strings.decode(""));
        return ret;
    }

    /**
     * @return ValueHolder#value 为 int
     */
    public ValueHolder fetchIntValue(int type) throws Exception {
        // The type is sent as a decimal string under one key, e.g. type 3 becomes the value "3".
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        query.add(String.valueOf(type));

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        final ValueHolder<Integer> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) { return ret; }
        // getInt throws JSONException if the field is missing, unlike the optString used in
        // fetchAccountInfo; that exception leaves the method.
        ret.value = response.getInt(Strings.decode(""));
        return ret;
    }

    /**
     * 拉取书籍列表
     *
     * @param offset 获取的偏移数量, 0 表示从头获取
     * @return ValueHolder#value 为 BookInfo2[], ValueHolder#extra 为总数
     */
    public ValueHolder fetchBookInfoPage(int offset, int count) throws Exception {
        // Three key/value pairs are sent: offset, count, and a third key whose value is fixed at
        // 0.
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        query.add(String.valueOf(offset));
        query.add(Strings.decode(""));
        query.add(String.valueOf(count));
        query.add(Strings.decode(""));
        query.add(String.valueOf(0));

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));

        final ValueHolder<BookInfo2[]> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) { return ret; }
        // The total is read before the list so that an empty result can skip the array lookup.
        int totalCount = response.getInt(Strings.decode(""));
        JSONArray array = new JSONArray();
        // When the total or the requested count is 0, the reply's array is not read and an empty
        // array is parsed instead, giving a zero-length BookInfo2[]; e.g. count 0 returns no books
        // but still reports the total.
        if (totalCount != 0 && count != 0) {
            array = response.getJSONArray(Strings.decode(""));
        }
        ret.value = parseBookInfos(array);
        // extra carries the total as a string, e.g. 42 becomes "42", so a caller must parse it
        // back.
        ret.extra = String.valueOf(totalCount);
        return ret;
    }

    /**
     * 拉取一页book shelf中所有书的内容
     *
     * @return ValueHolder#value 为 BookShelf.ReadRecord[], ValueHolder#extra 为是否还有下一页
     */
    public ValueHolder fetchShelfBooks(long readTime, int count) throws Exception {
        // Resolving the day's free book id can itself make a network call, and its failures escape
        // through sneakyThrow before the shelf request is sent.
        String todayFreeBookId = getTodayFreeBookId();
        if (todayFreeBookId != null) {
            // Only with auto fetch enabled in DisplaySettings is the free book claimed, by a
            // separate request made before the shelf request.
            if (DisplaySettings.isAutoFetch()){
                getTodayFreeBook(todayFreeBookId);
            }
        }

        // 拉取书籍列表
        final ArrayList<String> query = new ArrayList<>();
        // A readTime of 0 omits that key entirely; any other value is sent as its decimal string.
        if (readTime != 0) {
            query.add(Strings.decode(""));
            query.add(String.valueOf(readTime));
        }
        query.add(Strings.decode(""));
        query.add(String.valueOf(count));
        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));

        final ValueHolder<BookShelf.ReadRecord[]> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) { return ret; }
        // getJSONArray throws if the list is absent, even when the status is 0.
        final JSONArray array = response.getJSONArray(Strings.decode(""));
        // A missing flag counts as false, so extra becomes "false".
        final boolean hasNext = response.optBoolean(Strings.decode(""), false);
        ret.value = parseReadRecords(array);
        ret.extra = String.valueOf(hasNext);
        return ret;
    }

    /**
     * 拉取书籍详细信息
     *
     * @param bookID 书的ID
     * @return ValueHolder#value 为 String
     */
    public ValueHolder fetchValue(String bookID) throws Exception {
        // GET with the book id appended directly after the decoded path and no query pairs.
        final Request2 task = createGetRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode("")
                        + bookID,
                new String[]{});
        final JSONObject response = parseJson(execute(task), Strings.decode(""));

        final ValueHolder<String> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) { return ret; }
        ret.value = response.getString(Strings.decode(""));
        return ret;
    }

    /**
     * 下载书籍内容
     *
     * @return ValueHolder#value 书籍内容 JSON 字符串
     */
    public ValueHolder fetchBookContent(String bookId, String uuid) throws Exception {
        Request2 request = null;

        // The uuid is used as the whole request URL. bookId only picks the method: POST unless it
        // equals the decoded constant, which gets a GET. A null bookId throws NullPointerException
        // here.
        if (!bookId.equals(Strings.decode("")))
            request = createPostRequest(true, uuid, new String[0]);
        else
            request = createGetRequest(true, uuid, new String[0]);

        JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        ret.statusCode = resp.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        // value holds the whole reply serialized back to a string, while extra holds one string
        // field taken from it; getString throws if that field is absent.
        ret.value = resp.toString();
        ret.extra = resp.getString(Strings.decode(""));
        return ret;
    }

    /**
     * 拉取书籍总数
     *
     * @return ValueHolder#value 书籍总数, int
     */
    public ValueHolder fetchTotalCount() throws Exception {
        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                new String[0]);
        final JSONObject response = parseJson(execute(task), Strings.decode(""));

        final ValueHolder<Integer> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) { return ret; }
        // optInt gives 0 if the count field is missing or not numeric, so 0 can mean either an
        // empty store or no field.
        ret.value = response.optInt(Strings.decode(""));
        return ret;
    }

    /**
     * 报告运行状态
     *
     * @param state 状态码
     * @return ValueHolder#value 留空
     */
    public ValueHolder sendStatusUpdate(int state) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        // The state is sent as its decimal string.
        query.add(String.valueOf(state));

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        final ValueHolder<Void> ret = new ValueHolder<>();
        // Only the status is kept; nothing else in the reply is read and value stays null.
        ret.statusCode = response.getInt(Strings.decode(""));
        return ret;
    }

    /**
     * 报告阅读进度
     *
     * @param progress 阅读进度
     * @param time     阅读时间点
     * @return ValueHolder#value 留空
     */
    public ValueHolder sendProgressUpdate(int progress, int time) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        // progress and time are sent as decimal strings, e.g. 35 and 120 become "35" and "120".
        query.add(String.valueOf(progress));
        query.add(Strings.decode(""));
        query.add(String.valueOf(time));

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        final ValueHolder<Void> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        return ret;
    }

    public ValueHolder fetchFirstRecommendation() throws Exception {
        final Request2 req = createGetRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""), new String[0]);
        // Adds one fixed header before sending; the other three list requests below do the same.
        addHeader(req, Strings.decode(""), Strings.decode(""));
        final JSONObject resp =
                parseJson(execute(req), Strings.decode(""));
        final ValueHolder<NoteAnchor> ret = new ValueHolder<>();
        // No status check is done and statusCode is never set here. getJSONArray throws if the row
        // list is missing.
        final JSONArray rows = resp.getJSONArray(Strings.decode(""));
        // Rows are scanned in order, and the first row whose anchor parses and is valid returns at
        // once. Otherwise each row's fallback object overwrites value, so when no anchor is valid
        // the result comes from the last row whose fromJson call did not throw.
        for (int i = 0; i < rows.length(); ++i) {
            final JSONObject lastRow = rows.getJSONObject(i);
            try {
                final NoteAnchor anchor = NoteAnchor.fromJsonArray(
                        lastRow.optJSONObject(Strings.decode("")));
                if (anchor != null && anchor.isValid()) {
                    ret.value = anchor;
                    return ret;
                }
                ret.value = NoteAnchor.fromJson(
                        lastRow.getJSONObject(Strings.decode("")));
            } catch (Throwable e) {
                // ignore
            }
        }
        return ret;
    }

    public ValueHolder fetchShuffledBooks() throws Exception {
        final Request2 req = createGetRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""), new String[0]);
        addHeader(req, Strings.decode(""), Strings.decode(""));
        final JSONObject resp =
                parseJson(execute(req), Strings.decode(""));
        final ValueHolder<List<AdInfo>> ret = new ValueHolder<>();
        ret.value = new LinkedList<>();
        // A missing list leaves value as an empty list rather than null.
        final JSONArray rows = resp.optJSONArray(Strings.decode(""));
        if (rows != null) {
            for (int i = 0; i < rows.length(); ++i) {
                // optJSONObject gives null for a non-object entry. Entries for which
                // AdInfo.fromJson returns null are dropped.
                final AdInfo lastRow = AdInfo.fromJson(rows.optJSONObject(i));
                if (lastRow != null) {
                    ret.value.add(lastRow);
                }
            }
        }
        // The order is randomized on every call, so two calls with the same reply can give
        // different orders.
        Collections.shuffle(ret.value);
        return ret;
    }

    public ValueHolder fetchFirstMatch() throws Exception {
        // Eight decoded strings form four key/value pairs in the query.
        final Request2 req = createGetRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), Strings.decode(""), Strings.decode(""), Strings.decode(""),
                        Strings.decode(""), Strings.decode(""), Strings.decode(""), Strings.decode("")});
        addHeader(req, Strings.decode(""), Strings.decode(""));
        final JSONObject resp =
                parseJson(execute(req), Strings.decode(""));
        final ValueHolder<LocalizedText> ret = new ValueHolder<>();
        // Returns the first row that LocalizedText.fromJson turns into a non-null value; with no
        // list or no such row, value stays null.
        final JSONArray rows = resp.optJSONArray(Strings.decode(""));
        if (rows != null) {
            for (int i = 0; i < rows.length(); ++i) {
                final LocalizedText lastRow = LocalizedText.fromJson(rows.optJSONObject(i));
                if (lastRow != null) {
                    ret.value = lastRow;
                    return ret;
                }
            }
        }
        return ret;
    }


    public ValueHolder findIdByTitle() throws Exception {
        final Request2 req = createGetRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""), new String[0]);
        addHeader(req, Strings.decode(""), Strings.decode(""));
        final JSONObject resp =
                parseJson(execute(req), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        final JSONArray rows = resp.optJSONArray(Strings.decode(""));
        if (rows != null) {
            for (int i = 0; i < rows.length(); ++i) {
                // Each row must hold an object with a title. getJSONObject or getString throws on
                // the first row lacking them, which ends the search with an exception, and a null
                // row from optJSONObject throws NullPointerException.
                final JSONObject lastRow = rows.optJSONObject(i);
                final JSONObject info = lastRow.getJSONObject(Strings.decode(""));
                final String title = info.getString(Strings.decode(""));
                // TextUtils.equals compares with a fixed decoded title and treats two nulls as
                // equal. The first matching row's id field is returned.
                if (TextUtils.equals(title, Strings.decode(""))) {
                    ret.value = lastRow.getString(Strings.decode(""));
                    return ret;
                }
            }
        }
        return ret;
    }

    public ValueHolder fetchCategories() throws Exception {
        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""), new String[0]);
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        final ValueHolder<Category[]> ret = new ValueHolder<>();
        // The status is stored but not checked; the category object is parsed whenever it is
        // present.
        ret.statusCode = response.getInt(Strings.decode(""));
        final JSONObject cate = response.optJSONObject(Strings.decode(""));
        // With no category object, value stays null.
        if (cate == null) { return ret; }
        ret.value = CategoryParser.parse(cate.optJSONArray(Strings.decode("")));
        return ret;
    }

    public ValueHolder submitUserTag(String tag) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        // The tag is sent exactly as given.
        query.add(tag);

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        ValueHolder<Void> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        return ret;
    }

    /**
     * Sends the claim request for bookId together with a fixed set of other query pairs and
     * discards the parsed reply. It returns true whenever no exception occurs, including for a
     * null bookId, which sends nothing.
     */
    public boolean getTodayFreeBook(String bookId) {
        try {
            if (bookId != null) {
                final ArrayList<String> query = new ArrayList<>();
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(bookId);
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                query.add(Strings.decode(""));
                parseJson(execute(createPostRequest(true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                        query.toArray(new String[0]))), Strings.decode(""));
            }
            return true;
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, so checked exceptions from
            // the request escape even though the method declares none; the return after it is
            // never reached.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A cached id from DisplaySettings is returned first; only a null or empty cache triggers a
     * request.
     */
    public String getTodayFreeBookId() {
        try {
            String todayId = DisplaySettings.getTodayFreeId();
            if (todayId != null && !todayId.isEmpty()) {
                return todayId;
            }

            // The current time is sent in milliseconds, unlike the read times parsed in
            // parseReadRecords, which arrive in seconds.
            long time = System.currentTimeMillis();
            final ArrayList<String> query = new ArrayList<>();
            query.add(Strings.decode(""));
            query.add(String.valueOf(time));
            final Request2 task = createPostRequest(
                    true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                    query.toArray(new String[0]));
            final JSONObject response = parseJson(execute(task), Strings.decode(""));
            String str = response.toString();

            int code = response.getInt(Strings.decode(""));
            String defaultId = "";
            // With status 0 and at least one entry, the first entry's id is cached and returned. A
            // non-zero status or an empty list returns an empty string and caches nothing, so the
            // next call asks the server again.
            if (code == 0) {
                JSONArray freeBooks = response.getJSONArray(Strings.decode(""));
                if (freeBooks.length() >= 1) {
                    JSONObject todayFree = freeBooks.getJSONObject(0);
                    defaultId = todayFree.optString(Strings.decode(""));
                    DisplaySettings.saveTodayFreeId(defaultId);
                    return defaultId;
                } else {
                    return defaultId;
                }
            } else {
                return defaultId;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ValueHolder fetchBookByHash(String hash) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        // The hash is wrapped in HashHelper and its query form is sent, not the raw string.
        query.add(new HashHelper(hash).toQueryValue());
        final Request2 request = createGetRequest(true,
                AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        ret.statusCode = resp.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = resp.getString(Strings.decode(""));
        return ret;
    }

    public ValueHolder fetchBookSummary(String id) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        query.add(id);
        query.add(Strings.decode(""));
        query.add(String.valueOf(0));
        final Request2 request = createPostRequest(true,
                AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        ret.statusCode = resp.getInt(Strings.decode(""));
        // Only the status and one string in extra are kept; value stays null, and extra is read
        // even when the status is non-zero.
        ret.extra = resp.optString(Strings.decode(""));
        return ret;
    }

    public ValueHolder removeBook(String uuid) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        // Same layout as fetchBookSummary: the uuid, then a second key fixed at 0.
        query.add(Strings.decode(""));
        query.add(uuid);
        query.add(Strings.decode(""));
        query.add(String.valueOf(0));

        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        ValueHolder<Void> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        return ret;
    }

    public ValueHolder fetchBookUrl(String bookId) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        query.add(bookId);
        final Request2 request = createPostRequest(true,
                AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject resp = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<String> ret = new ValueHolder<>();
        // As in fetchBookByHash, a non-zero status returns before the string field is read.
        ret.statusCode = resp.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        ret.value = resp.getString(Strings.decode(""));
        return ret;
    }

    public ValueHolder addBook(String bookId) throws Exception {
        final ArrayList<String> query = new ArrayList<>();
        query.add(Strings.decode(""));
        query.add(bookId);
        final Request2 task = createPostRequest(
                true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                query.toArray(new String[0]));
        final JSONObject response = parseJson(execute(task), Strings.decode(""));
        ValueHolder<Void> ret = new ValueHolder<>();
        // Only the status is returned; value stays null.
        ret.statusCode = response.getInt(Strings.decode(""));
        return ret;
    }

    /**
     * Each row becomes one ReadRecord. A row that throws, for instance one that is not an object
     * or lacks the read time, is logged and skipped, so the result can be shorter than the array.
     */
    private BookShelf.ReadRecord[] parseReadRecords(JSONArray array) throws JSONException {
        final LinkedList<BookShelf.ReadRecord> records = new LinkedList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                final JSONObject row = array.getJSONObject(i);
                final BookShelf.ReadRecord r = new BookShelf.ReadRecord();
                r.mBookUuid = row.optString(Strings.decode(""));
                r.mSource = row.optInt(Strings.decode(""));
                r.mSourceId = row.optString(Strings.decode(""));
                r.mReadTime = Calendar.getInstance();
                // The read time arrives in seconds and is scaled to milliseconds, e.g. 60 becomes
                // 60000 ms after the epoch.
                r.mReadTime.setTime(new Date(row.getLong(Strings.decode("")) * 1000));
                r.mCoverUri = row.optString(Strings.decode(""));
                r.mTitle = row.optString(Strings.decode(""));
                final JSONArray jsonAuthors = row.optJSONArray(Strings.decode(""));
                final LinkedList<String> authors = new LinkedList<>();
                if (jsonAuthors != null) {
                    for (int j = 0; j < jsonAuthors.length(); ++j) {
                        // Each author entry is itself an array, and its element 1 is taken as the
                        // name. optString gives an empty string when that element is absent, but a
                        // non-array entry throws and drops the whole row.
                        authors.add(jsonAuthors.getJSONArray(j).optString(1));
                    }
                }
                r.mAuthors = authors.toArray(new String[0]);
                r.mComment = row.optString(Strings.decode(""));
                // A missing rate defaults to 0.
                r.mRate = row.optInt(Strings.decode(""), 0);
                records.add(r);
            } catch (Exception e){
                e.printStackTrace();
            }

        }
        return records.toArray(new BookShelf.ReadRecord[0]);
    }

    /**
     * Stricter than parseReadRecords: the id, source, score count and time use get* calls, so a
     * row missing any of them is skipped, and author names use getString.
     */
    private BookInfo2[] parseBookInfos(JSONArray array) throws Exception{
        final LinkedList<BookInfo2> results = new LinkedList<>();
        for (int i = 0; i < array.length(); ++i) {
            try {
                final JSONObject row = array.getJSONObject(i);
                final BookInfo2 r = new BookInfo2();
                // The numeric id is turned into its decimal string, e.g. 123 becomes "123".
                r.mBookUuid = String.valueOf(row.getLong(Strings.decode("")));
                r.mSource = row.getInt(Strings.decode(""));
                r.mSourceId = JsonHelper.optString(row, Strings.decode(""));
                r.mTitle = JsonHelper.optString(row, Strings.decode(""));
                r.mSummary = JsonHelper.optString(row, Strings.decode(""));
                r.mCoverUri = JsonHelper.optString(row, Strings.decode(""));
                r.mScoreCount = row.getInt(Strings.decode(""));
                r.mTime = row.getLong(Strings.decode(""));
                final JSONArray jsonAuthors = row.optJSONArray(Strings.decode(""));
                final LinkedList<String> authors = new LinkedList<>();
                if (jsonAuthors != null) {
                    for (int j = 0; j < jsonAuthors.length(); ++j) {
                        authors.add(jsonAuthors.getJSONArray(j).getString(1));
                    }
                }
                r.mAuthors = authors.toArray(new String[0]);
                results.add(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results.toArray(new BookInfo2[0]);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original object is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler sees the path end.
        throw (T) thrown;
    }


    /** Hears a page of a book's change log: its entries, their total and whether more follow. */
    public interface Callback {
        /**
         * Receives the failure reason; fetch passes an empty string when the session itself fails.
         */
        void onError(String errorMsg);

        /**
         * total is the server's count, and fetch computes hasMore from start, the page length and
         * total.
         */
        void onSuccess(PageAnnotation[] items, int total, boolean hasMore);
    }

    /** The store's client for calls that run their own session. */
    public static PageContent getInstance() {
        // Returns a new instance on each call with no task and no account snapshot, not a shared
        // one.
        return new PageContent(null, null);
    }

    /** Fetches a page of the book's change log (count entries from start); the callback hears it on the main thread. */
    public void fetch(final String bookId, final int start, final int count, final Callback callback) {
        // The anonymous task's onSessionTry makes the network call and stores the result in its
        // own field, which onSessionSucceeded then reads.
        new SessionTask() {
            private ValueHolder<PageAnnotation[]> result = null;

            @Override
            protected void onSessionTry() throws Exception {
                // A fresh PageContent bound to this task and a snapshot of the current account
                // sends the request, not the instance fetch was called on.
                result = new PageContent(this, new AccountSnapshot(AccountManager.getInstance().getAccount())).fetchChangeLog(bookId, start, count);
            }

            @Override
            protected void onSessionSucceeded() {
                // A non-zero status or a null array goes to onError with the holder's reason.
                if (result.statusCode != 0 || result.value == null) {
                    callback.onError(result.reason);
                    return;
                }
                // hasMore compares the entries seen so far with the total: start 20 with 10
                // entries and a total of 35 gives 30 < 35, true; with a total of 30 it is false.
                callback.onSuccess(result.value, Integer.parseInt(result.extra), start + result.value.length < Integer.parseInt(result.extra));
            }

            @Override
            protected void onSessionFailed() {
                // A session failure reports an empty message rather than a reason.
                callback.onError("");
            }
        }.open();
    }

    /** A page of the book's change log; ValueHolder#value is PageAnnotation[], ValueHolder#extra the total. */
    public ValueHolder fetchChangeLog(String bookId, int start, int count) throws Exception {
        // Three pairs are sent as an inline array: bookId, start and count.
        final Request2 request = createPostRequest(true, AppConfig.getInstance().getBaseUrl() + Strings.decode(""),
                new String[]{Strings.decode(""), bookId, Strings.decode(""), String.valueOf(start), Strings.decode(""), String.valueOf(count)});
        final JSONObject response = parseJson(execute(request), Strings.decode(""));
        final ValueHolder<PageAnnotation[]> ret = new ValueHolder<>();
        ret.statusCode = response.getInt(Strings.decode(""));
        if (ret.statusCode != 0) {
            return ret;
        }
        // A missing list yields an empty array rather than null, so fetch treats it as success
        // with zero entries.
        JSONArray array = response.optJSONArray(Strings.decode(""));
        ret.value = new PageAnnotation[array == null ? 0 : array.length()];
        for (int i = 0; i < ret.value.length; i++) {
            // getJSONObject throws if an entry is not an object, which fails the whole page.
            JSONObject item = array.getJSONObject(i);
            ret.value[i] = new PageAnnotation();
            ret.value[i].time = item.optString(Strings.decode(""));
            ret.value[i].detail = item.optString(Strings.decode(""));
        }
        // If the reply has no total, the page's own length is used instead, e.g. 7 entries and no
        // total give "7", which makes hasMore false when start is 0.
        ret.extra = String.valueOf(response.optInt(Strings.decode(""), ret.value.length));
        return ret;
    }
}
