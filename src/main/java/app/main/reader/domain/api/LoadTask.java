/*
 * Sends a reader's report through the BaseApi request helpers. load builds name/value parameters,
 * posts them, parses the answer as JSON and returns only its code and message, with no value.
 */
package app.main.reader.domain.api;

import app.api.book.BaseApi;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountSnapshot;
import app.reader.core.util.Strings;

/** The error report's client: sends a reader's report on a place in a book to the app's server. */
public class LoadTask extends BaseApi {
    public LoadTask(SessionTask session, AccountSnapshot account) {
        super(session, account);
    }

    /** Sends the report; the answer's code and message. */
    public ValueHolder load(String build, String userId, String sessionKey, String deviceId, String position,
                            String category, String subject, String text, boolean withLog, String token) throws Exception {
        // Parameters go as name, value pairs in one flat array, so each value must follow its
        // name; withLog is sent as "1" or "0".
        String[] params = {Strings.decode(""), build, Strings.decode(""), userId, Strings.decode(""), sessionKey,
                Strings.decode(""), deviceId, Strings.decode(""), position, Strings.decode(""), category,
                Strings.decode(""), subject, Strings.decode(""), text, Strings.decode(""), withLog ? "1" : "0",
                Strings.decode(""), token};
        org.json.JSONObject json = parseJson(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""), params)));
        ValueHolder<Void> result = new ValueHolder<>();
        // getInt throws if the answer has no code, while optString leaves the message empty when
        // it is missing.
        result.statusCode = json.getInt(Strings.decode(""));
        result.reason = json.optString(Strings.decode(""));
        return result;
    }
}
