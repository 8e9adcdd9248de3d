/*
 * Sends a login request to the configured account URL and turns the JSON reply into a ValueHolder
 * of AccountToken. execute adds one extra header to every request before delegating to BaseApi.
 * login reads a nested status object and returns early with its code and reason when the code is
 * non-zero, reading the token only when the code is zero.
 */
package account.api;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.HttpResponse;
import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

public class LoginApi extends BaseApi {
    /**
     * True when assertions are off for this class, so the null checks in login run only when
     * assertions are enabled.
     */
    static final boolean assertionsDisabled = (! LoginApi.class.desiredAssertionStatus());

    public LoginApi(SessionTask sessionTask) {
        super(sessionTask, (Account2) null);
    }

    @Override
    public HttpResponse execute(Request2 request2) throws Exception {
        request2.addHeader(Strings.decodeString(""), Strings.decodeString(""));
        return super.execute(request2);
    }

    public ValueHolder login(String email, String password) throws Exception {
        if (!assertionsDisabled) {
            if (!(email != null)) {
                throw new AssertionError();
            }
        }
        if (!assertionsDisabled) {
            if (!(password != null)) {
                throw new AssertionError();
            }
        }
        Request2 request = createRequest(true, AppConfig.getInstance().getAccountUrl(), Strings.decodeString(""), email, Strings.decodeString(""), password);
        HttpResponse response = execute(request);
        String getBody = unwrap(response);
        JSONObject result = toJsonObject(getBody, Strings.decodeString(""));

        JSONObject baseResponse = result.getJSONObject(Strings.decodeString(""));

        ValueHolder<AccountToken> res = new ValueHolder();
        res.value = new AccountToken();

        res.statusCode = baseResponse.getInt(Strings.decodeString(""));
        res.reason = baseResponse.optString(Strings.decodeString(""), "");
        // A non-zero status returns a holder whose token is still null, so callers must check
        // statusCode before using value.token.
        if (res.statusCode != 0) {
            return res;
        }

        res.value.token = result.getString(Strings.decodeString(""));
        return res;
    }
}
