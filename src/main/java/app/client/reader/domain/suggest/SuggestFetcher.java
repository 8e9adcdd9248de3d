package app.client.reader.domain.suggest;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.book.AppConfig;
import app.http.HttpResponse;
import app.http.RequestBuilder;
import app.http.SessionTask;

/**
 * Asks the store for the suggestions to a search's words: the answer is a JSON object whose
 * array of items (suggested words, books, titles) the search page shows. A query that gets no
 * items, or whose request fails, is answered as empty.
 */
public class SuggestFetcher {
    private static final SuggestFetcher instance = new SuggestFetcher();

    public interface Callback {
        void onSuccess(String query, JSONObject result);

        void onEmpty(String query);
    }

    public static SuggestFetcher getInstance() {
        return instance;
    }

    /** The store's address for the suggestions to the words. */
    public String suggestUrl(String query) {
        // The Uri builder escapes the words, so spaces or "&" in a query stay inside q.
        return android.net.Uri.parse(AppConfig.getInstance().getStoreUrl() + "/suggest").buildUpon()
                .appendQueryParameter("q", query).build().toString();
    }

    public void fetch(final String query, final Callback callback) {
        new SessionTask() {
            private JSONObject result;

            @Override
            protected void onSessionTry() throws Exception {
                HttpResponse response = execute(new RequestBuilder().setMethod("GET").setUrl(suggestUrl(query)).build());
                String text = response.getText();
                // An empty body leaves result null, which is answered as empty. Text that is not
                // JSON throws out of this method.
                result = TextUtils.isEmpty(text) ? null : new JSONObject(text);
            }

            @Override
            protected void onSessionSucceeded() {
                if (result != null && hasItems(result)) {
                    callback.onSuccess(query, result);
                } else {
                    // An answer without items gets the same onEmpty as a failure, so callers can't
                    // tell them apart.
                    callback.onEmpty(query);
                }
            }

            @Override
            protected void onSessionFailed() {
                callback.onEmpty(query);
            }
        }.open();
    }

    private static boolean hasItems(JSONObject result) {
        // Any key holding a non-empty array counts: {"items":[]} is empty, {"books":[1]} is not.
        for (java.util.Iterator<String> keys = result.keys(); keys.hasNext(); ) {
            Object value = result.opt(keys.next());
            if (value instanceof JSONArray && ((JSONArray) value).length() > 0) {
                return true;
            }
        }
        return false;
    }
}
