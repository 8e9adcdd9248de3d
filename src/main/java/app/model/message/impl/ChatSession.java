/*
 * Talks to the message centre's server on behalf of a session task. fetch sends a comma-separated
 * type list and a limit, then reads the returned array into local messages through the shared
 * factory. markRead and delete each post a comma-joined list of message ids. Every call goes
 * through the nested Api, which adds a path to the configured base URL, sends a GET or POST,
 * parses the JSON reply and throws when the reply's code is not 0, so the calling task sees a
 * server refusal as an exception.
 */
package app.model.message.impl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.api.book.AppConfig;
import app.api.book.BaseApi;
import app.http.SessionTask;
import app.login.core.Account2;
import app.reader.core.util.Strings;

/**
 * The message centre's server: a user's messages of some types, marking them read, deleting one.
 * Each call runs in the session task that asks it, as the signed-in account; a server code other
 * than 0 fails the call.
 */
public class ChatSession {

    public List<LocalMessage> fetch(SessionTask session, Account2 account, int[] types, int limit) throws Exception {
        StringBuilder joined = new StringBuilder();
        // Types are joined with commas and no trailing separator, so {1, 5} gives "1,5"; an empty
        // array sends an empty list.
        for (int type : types) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(type);
        }
        JSONObject result = new Api(session, account).call(false, Strings.lookup(""),
                Strings.lookup(""), joined.toString(), Strings.lookup(""), String.valueOf(limit));
        // A reply without the array gives an empty list rather than a failure, because the null
        // check sits in the loop condition.
        JSONArray items = result.optJSONArray(Strings.lookup(""));
        List<LocalMessage> messages = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            // Each item becomes a LocalMessage whose payload the factory picks by the item's type;
            // an item lacking a required field throws JSONException and fails the whole fetch.
            messages.add(LocalMessage.fromJson(items.getJSONObject(i), MessageFactory.getInstance()));
        }
        return messages;
    }

    public void markRead(SessionTask session, Account2 account, List<String> messageIds) throws Exception {
        new Api(session, account).call(true, Strings.lookup(""), Strings.lookup(""), join(messageIds));
    }

    public void delete(SessionTask session, Account2 account, List<String> messageIds) throws Exception {
        new Api(session, account).call(true, Strings.lookup(""), Strings.lookup(""), join(messageIds));
    }

    private static String join(List<String> ids) {
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(id);
        }
        return joined.toString();
    }

    private static class Api extends BaseApi {
        Api(SessionTask session, Account2 account) {
            super(session, account);
        }

        JSONObject call(boolean post, String path, String... params) throws Exception {
            String url = AppConfig.getInstance().getBaseUrl() + path;
            JSONObject result = parseResponse(readResult(post ? doPost(true, url, params) : doGet(true, url, params)));
            // A missing code reads as -1, so a reply without one also fails; the exception carries
            // the server's message, or the code as text when there is no message.
            int code = result.optInt(Strings.lookup(""), -1);
            if (code != 0) {
                throw new IllegalStateException(result.optString(Strings.lookup(""), String.valueOf(code)));
            }
            return result;
        }
    }
}
