package app.api.book;

import android.net.Uri;

import com.duokan.core.sys.NameValuePair;

import java.util.LinkedList;
import java.util.List;

import app.http.HttpResponse;
import app.http.Request2;
import app.http.RequestBuilder;
import app.http.SessionTask;
import app.login.core.Account2;
import app.login.core.AccountSnapshot;

/**
 * The base of the app's web-service clients: each runs its requests inside a session task, for
 * an account.
 */
public abstract class BaseApi {
    /**
     * The session that every request of this client runs in; downloads and body reads go through
     * it as well.
     */
    protected final SessionTask session;
    /**
     * May be null, when no account was given; buildUrl then adds no key.
     */
    protected final AccountSnapshot account;

    public BaseApi(SessionTask session, AccountSnapshot account) {
        this.session = session;
        this.account = account;
    }

    public BaseApi(SessionTask session, Account2 account) {
        // A null account stays null here, so this client's requests carry no account key.
        this(session, account == null ? null : new AccountSnapshot(account));
    }

    /** A request to the url; the params are names and values in turn, sent as a form or a query. */
    protected Request2 newRequest(boolean post, String url, String... params) {
        List<NameValuePair<String>> pairs = new LinkedList<>();
        // Params are read two at a time, so a trailing name without a value is dropped: ("a", "1",
        // "b") gives only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            pairs.add(new NameValuePair<>(params[i], params[i + 1]));
        }
        return new RequestBuilder().setMethod(post ? "POST" : "GET").setUrl(url).setParams(pairs).build();
    }

    /**
     * request, buildRequest, createRequest and newBatchRequest all build exactly what newRequest
     * builds.
     */
    protected Request2 request(boolean post, String url, String... params) {
        return newRequest(post, url, params);
    }

    protected Request2 buildRequest(boolean post, String url, String... params) {
        return newRequest(post, url, params);
    }

    protected Request2 createRequest(boolean post, String url, String... params) {
        return newRequest(post, url, params);
    }

    /** A request whose params (names and values in turn) carry several items at once. */
    protected Request2 newBatchRequest(boolean post, String url, String... params) {
        return newRequest(post, url, params);
    }

    /** The url with the params (names and values in turn) as its query, and the account's key where asked. */
    protected String buildRequestAlt(boolean withAccount, String url, String... params) {
        // The account key, where added, comes before the params in the query, e.g.
        // "...?user_id=K&a=1".
        Uri.Builder builder = Uri.parse(buildUrl(withAccount, url)).buildUpon();
        // As in newRequest, an odd last param has no value and is left out.
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }
        return builder.build().toString();
    }

    /** A POST to the url (with the account's key where asked); the params are names and values in turn. */
    protected Request2 buildPostRequest(boolean withAccount, String url, String... params) {
        // The account key goes in the url's query even for a POST; the params themselves go in the
        // request.
        return newRequest(true, buildUrl(withAccount, url), params);
    }

    /** A GET of the url (with the account's key where asked); the params are names and values in turn. */
    protected Request2 buildGetRequest(boolean withAccount, String url, String... params) {
        return newRequest(false, buildUrl(withAccount, url), params);
    }

    /**
     * createPostRequest, doPost and post all end in buildPostRequest, and createGetRequest and
     * doGet end in buildGetRequest.
     */
    protected Request2 createPostRequest(boolean withAccount, String url, String... params) {
        return buildPostRequest(withAccount, url, params);
    }

    protected Request2 createGetRequest(boolean withAccount, String url, String... params) {
        return buildGetRequest(withAccount, url, params);
    }

    protected Request2 doPost(boolean withAccount, String url, String... params) {
        return createPostRequest(withAccount, url, params);
    }

    protected Request2 doGet(boolean withAccount, String url, String... params) {
        return createGetRequest(withAccount, url, params);
    }

    protected Request2 post(boolean withAccount, String url, String... params) {
        return doPost(withAccount, url, params);
    }

    protected HttpResponse checkResponse(Request2 request) throws Exception {
        return readResult(request);
    }

    protected org.json.JSONObject toJsonObject(HttpResponse response) throws Exception {
        return parseResponse(response);
    }

    /** Sends the request; its response. */
    protected HttpResponse readResult(Request2 request) throws Exception {
        return execute(request);
    }

    protected org.json.JSONObject parseResponse(HttpResponse response) throws Exception {
        return parseJson(response);
    }

    protected void addHeader(Request2 request, String name, String value) {
        request.addHeader(name, value);
    }

    /** Makes the request carry the user's store token, where there is one. */
    protected void setAuthToken(Request2 request, String token) {
        if (token != null && !token.isEmpty()) {
            request.setHeader("Authorization", token);
        }
    }

    protected HttpResponse execute(Request2 request) throws Exception {
        // Runs before every send, so a subclass's additions reach each request; if it throws, the
        // request is not sent.
        prepareRequest(request);
        return session.execute(request);
    }

    /** Downloads the url's body into the file (over the file that is there where asked); whether it came. */
    public boolean download(String url, java.io.File file, boolean overwrite) throws Exception {
        return new app.http.HttpHelper(session).downloadFile(url, file, overwrite);
    }

    /** Called on each request before it is sent: a subclass adds what all its requests carry. */
    protected void prepareRequest(Request2 request) throws Exception {
    }

    /** Adds a param to a request made here (whose params are a list that grows). */
    protected void addParam(Request2 request, String name, String value) {
        request.getParams().add(new NameValuePair<>(name, value));
    }

    /** The params as JSON, encrypted with the app's key. */
    protected String encrypt(java.util.Map<String, String> params) throws Exception {
        // The map becomes one JSON object, and its text is what gets encrypted.
        return Account2.encrypt(new org.json.JSONObject(params).toString());
    }

    protected HttpResponse sendRequest(Request2 request) throws Exception {
        return execute(request);
    }

    protected HttpResponse send(Request2 request) throws Exception {
        return execute(request);
    }

    /** The response's body as text in the charset. */
    protected String readBody(HttpResponse response, String charset) throws Exception {
        return new app.http.HttpHelper(session).readString(response, charset);
    }

    /** The response's body, read in the charset, as a JSON object. */
    protected org.json.JSONObject parseResult(HttpResponse response, String charset) throws Exception {
        return new app.http.HttpHelper(session).readJsonWithCharset(response, charset);
    }

    protected org.json.JSONObject parseResponse(HttpResponse response, String charset) throws Exception {
        return parseResult(response, charset);
    }

    protected org.json.JSONObject parseJson(HttpResponse response, String charset) throws Exception {
        return parseResult(response, charset);
    }

    /** POSTs the value (JSON text) as the named param to the url; the answer as a JSON object. */
    protected org.json.JSONObject postJson(boolean withAccount, String url, String name, String value) throws Exception {
        // The name and value are the request's only param.
        return parseJson(execute(buildPostRequest(withAccount, url, name, value)));
    }

    /** POSTs the value, already URL-encoded, as the named param of a form to the url; the answer as a JSON object. */
    protected org.json.JSONObject postForm(boolean withAccount, String url, String name, String value) throws Exception {
        // Uri.decode turns percent escapes back into characters, so "a%20b" is posted as "a b".
        return postJson(withAccount, url, name, Uri.decode(value));
    }

    /** The server's answer, which must be there. */
    protected org.json.JSONObject checkResponse(org.json.JSONObject response) throws java.io.IOException {
        // A missing answer becomes an IOException with no message, so callers need handle only
        // exceptions, not null.
        if (response == null) {
            throw new java.io.IOException();
        }
        return response;
    }

    /** The store server's base url, from the app's settings. */
    protected String getBaseUrl() {
        return AppConfig.get().getBaseUrl();
    }

    /** The response's body as a JSON object. */
    protected org.json.JSONObject parseResult(HttpResponse response) throws Exception {
        return parseJson(response);
    }

    protected org.json.JSONObject readJson(HttpResponse response) throws Exception {
        return parseJson(response);
    }

    protected org.json.JSONObject parseJson(HttpResponse response) throws Exception {
        return new app.http.HttpHelper(session).readJson(response);
    }

    /** The url, with the account's key as a query parameter where asked and an account is signed in. */
    protected String buildUrl(boolean withAccount, String url) {
        // No key is added when it was not asked for, when there is no account, or when the account
        // is empty.
        if (!withAccount || account == null || account.isEmpty()) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("user_id", account.getKey()).build().toString();
    }

    /** Sends the request; its response. */
    protected HttpResponse unwrap(Request2 request) throws Exception {
        return execute(request);
    }

    /** The response's body as text (UTF-8). */
    protected String unwrap(HttpResponse response) throws Exception {
        // Always read as UTF-8, whatever charset the response names.
        return readBody(response, "UTF-8");
    }

    /** The text as a JSON object; what it is (named) is told where it is not one. */
    protected org.json.JSONObject toJsonObject(String text, String name) throws org.json.JSONException {
        try {
            return new org.json.JSONObject(text);
        } catch (org.json.JSONException e) {
            // Only the message is kept, prefixed with the name, e.g. "detail: ..."; the first
            // exception is not attached.
            throw new org.json.JSONException(name + ": " + e.getMessage());
        }
    }
}
