/*
 * Makes network calls for ad info through BaseApi. Each method builds a request on the market URL
 * prefix, executes it, parses the JSON response and wraps the outcome in a ValueHolder with a
 * status code, reason and value. The value is set only when the status is 0.
 */
package app.reader.core.domain.model.ad;

import org.json.JSONObject;

import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.api.book.BaseApi;
import app.reader.main.store.market.MarketUrls;
import app.login.core.Account2;

public class AdInfoApi extends BaseApi {
    public AdInfoApi(SessionTask sessionTask, Account2 account) {
        super(sessionTask, account);
    }

    /**
     * Always returns true, so every request is built with the same flag.
     */
    private boolean isAvailable() {
        return true;
    }

    /**
     * Posts userId to the server; the status arrives as a string inside a nested object and goes
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException to the caller.
     */
    public ValueHolder<AdInfo> fetchAdInfo(String userId) throws Exception {
        JSONObject jsonResult = readJson(
                execute(
                        buildPostRequest(
                                isAvailable(), MarketUrls.getInstance().getPrefix() + Strings.decode(""), Strings.decode(""), userId)));

        ValueHolder<AdInfo> valueHolder = new ValueHolder<AdInfo>();

        final JSONObject dataResult = jsonResult.getJSONObject(Strings.decode(""));
        valueHolder.statusCode = Integer.parseInt(dataResult.getString(Strings.decode("")));
        // Example: server code 1 becomes 1003 with the reason copied, code 2 stays 2 with its
        // reason, and code 0 builds an AdInfo from the whole response, not just the nested object.
        if (valueHolder.statusCode != 0) {
            if (valueHolder.statusCode == 1) {
                valueHolder.statusCode = 1003;
            }
            valueHolder.reason = dataResult.optString(Strings.decode(""));
        } else {
            valueHolder.value = new AdInfo(userId, jsonResult);
        }
        return valueHolder;
    }

    public ValueHolder<AdInfo> checkAdStatus(String userId) throws Exception {
        ValueHolder<AdInfo> valueHolder = new ValueHolder<AdInfo>();

        // Only ids accepted by ReaderUtils.matchesPattern trigger a request; any other id gets
        // status 0 and a default AdInfo without any network call.
        if (ReaderUtils.matchesPattern(userId)) {
            JSONObject jsonResult = readJson(
                    execute(
                            buildGetRequest(
                                    isAvailable(), MarketUrls.getInstance().getPrefix() + Strings.decode(""), new String[]{})));

            JSONObject json = jsonResult.getJSONObject(Strings.decode(""));
            // Here the status is read as an int and reason is always empty; a nonzero code leaves
            // value null.
            valueHolder.statusCode = json.getInt(Strings.decode(""));
            valueHolder.reason = "";
            if (valueHolder.statusCode == 0) {
                valueHolder.value = new AdInfo(userId, jsonResult);
            }
        } else {
            valueHolder.statusCode = 0;
            valueHolder.value = new AdInfo(userId);
        }

        return valueHolder;
    }

    /**
     * Works like checkAdStatus, but adFrom is passed to buildGetRequest with a key, and the value
     * is a single string from the response.
     */
    public ValueHolder<String> fetchAdStatus(String adFrom) throws Exception {
        ValueHolder<String> valueHolder = new ValueHolder<String>();

        JSONObject jsonResult = readJson(
                execute(
                        buildGetRequest(
                                isAvailable(), MarketUrls.getInstance().getPrefix() + Strings.decode(""), Strings.decode(""), adFrom)));
        JSONObject json = jsonResult.getJSONObject(Strings.decode(""));
        valueHolder.statusCode = json.getInt(Strings.decode(""));
        valueHolder.reason = "";
        if (valueHolder.statusCode == 0) {
            valueHolder.value = jsonResult.getString(Strings.decode(""));
        }
        return valueHolder;
    }
}
