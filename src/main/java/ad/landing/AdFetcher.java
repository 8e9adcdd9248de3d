/*
 * Requests an ad from the configured API URL without an account and wraps the JSON reply in a
 * ValueHolder. The parameters carry the session id, the package name, a millisecond timestamp and
 * a SHA-1 hex digest of a string formatted from those same three values. A body is parsed only
 * when the reply's status code is zero.
 */
package ad.landing;

import com.duokan.core.sys.NameValuePair;
import com.duokan.reader.DkApp;

import java.util.LinkedList;
import java.util.List;

import okio.ByteString;

import org.json.JSONObject;

import app.login.core.Account2;
import app.api.book.BaseApi;
import app.reader.core.ad.api.ServerConfig;
import app.reader.core.util.Strings;
import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;

public class AdFetcher extends BaseApi {

    public AdFetcher(SessionTask task) {
        super(task, (Account2) null);
    }

    public ValueHolder<NameValuePair2> requestAd(String sessionId) throws Exception {
        List<NameValuePair<String>> headers = new LinkedList();
        headers.add(new NameValuePair<>(Strings.decode(""), sessionId));
        headers.add(new NameValuePair<>(Strings.decode(""), DkApp.get().getPackageName()));
        // The same ts string feeds both the parameter and the digest, so they agree; reading the
        // clock twice could make them differ.
        String ts = System.currentTimeMillis() + "";
        headers.add(new NameValuePair<>(Strings.decode(""), ts));
        String signContent = String.format(Strings.decode(""), sessionId, DkApp.get().getPackageName(), ts);
        headers.add(new NameValuePair<>(Strings.decode(""), ByteString.of(signContent.getBytes(Strings.decode(""))).sha1().hex()));
        JSONObject ret = parseJson(sendRequest(new Request2.RequestBuilder().setMethod(Strings.decode("")).setUrl(ServerConfig.getInstance().getApiUrl()).setParams(headers).build()));
        ValueHolder<NameValuePair2> ret2 = new ValueHolder<>();
        // getInt and getString throw JSONException when the key is missing, and that exception
        // leaves requestAd to the caller.
        ret2.statusCode = ret.getInt(Strings.decode(""));
        ret2.reason = ret.getString(Strings.decode(""));
        // Only a zero status code fills value; for any other code value stays null, and the caller
        // must look at statusCode and reason.
        if (ret2.statusCode == 0) {
            ret2.value = NameValuePair2.parse(ret.optJSONObject(Strings.decode("")));
        }
        return ret2;
    }
}
