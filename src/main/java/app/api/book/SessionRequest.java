package app.api.book;

import org.json.JSONObject;

import app.account.visibility.AccountManagerFacade;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountManager;
import app.reader.core.util.Strings;

/**
 * The feedback forum's server, as the signed-in user: the forum session (the user's own, or one
 * made under a nick name) and posting a thread. Each call runs in the session task that asks it;
 * the answer's code and message come back in the result.
 */
public class SessionRequest extends BaseApi {
    private final AccountManagerFacade accounts;

    public SessionRequest(SessionTask session, AccountManagerFacade accounts) {
        // The account is fetched once here. The login state is read from the facade again at each
        // call.
        super(session, AccountManager.getInstance().getAccount());
        this.accounts = accounts;
    }

    /** The user's forum session id, or an empty value where the user has none yet. */
    public ValueHolder<String> fetchSession() throws Exception {
        return call(Strings.decode(""));
    }

    /** Makes the user's forum session under the nick name. */
    public ValueHolder<String> fetchSessionByName(String nickname) throws Exception {
        return call(Strings.decode(""), Strings.decode(""), nickname);
    }

    /** Posts a thread of the type; with upload the app's log goes with it. Its value is the thread's id. */
    public ValueHolder<String> submit(String type, String title, String content, boolean upload) throws Exception {
        // Params go in name and value pairs, and upload is sent as "1" or "0".
        return call(Strings.decode(""), Strings.decode(""), type, Strings.decode(""), title,
                Strings.decode(""), content, Strings.decode(""), upload ? "1" : "0");
    }

    private ValueHolder<String> call(String path, String... params) throws Exception {
        String url = AppConfig.getInstance().getBaseUrl() + path;
        // The post uses the login state at the time of the call, and the reply is parsed as JSON
        // before its fields are read.
        JSONObject json = parseResponse(readResult(doPost(accounts.isLoggedIn(), url, params)));
        ValueHolder<String> result = new ValueHolder<>();
        // A missing code reads as -1 and a missing message or value as an empty string, so the
        // holder is always filled.
        result.statusCode = json.optInt(Strings.decode(""), -1);
        result.reason = json.optString(Strings.decode(""));
        result.value = json.optString(Strings.decode(""));
        return result;
    }
}
