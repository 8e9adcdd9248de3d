/*
 * Requests the configured URL and reads the reply into a ValueHolder: a numeric status from one
 * JSON field and EarlyAccessFlags from a nested object. Any parse failure gives status -1.
 */
package reader.earlyaccess;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.HttpResponse;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

public class ConfigFetcher extends BaseApi {
    public ConfigFetcher(SessionTask client, Account2 account) {
        super(client, account);
    }

    public ValueHolder fetch() throws Exception {
        ValueHolder result = new ValueHolder();
        HttpResponse response = execute(request(true, AppConfig.getInstance().getConfigUrl(), new String[0]));
        try {
            JSONObject jo = parseJson(response);
            // parseInt throws on a non-numeric string, which sends control to the catch.
            result.statusCode = Integer.parseInt(jo.getString(Strings.lookup("")));
            // A missing object gives null here; fromJson catches the resulting exception and
            // returns empty flags.
            result.value = EarlyAccessFlags.fromJson(jo.optJSONObject(Strings.lookup("")));


        } catch (Throwable e) {
            result.statusCode = -1;
            result.reason = Strings.lookup("") + response.readInt();
        }
        return result;
    }
}
