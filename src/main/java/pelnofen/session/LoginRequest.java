/*
 * Exchanges a device token for SDK credentials: login posts it to a configured endpoint and
 * returns the reply's numeric status plus the parsed TokenInfo in a ValueHolder.
 */
package pelnofen.session;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

public class LoginRequest extends BaseApi {

  public LoginRequest(final SessionTask options, final Account2 account) {
    super(options, account);
  }

  public ValueHolder login(final String token) throws Exception {
    final String all = AppConfig.getInstance().getHost() + Strings.decode("");
    final String path = Strings.decode("");
    final JSONObject json = toJsonObject(checkResponse(post(true, all, path, token)));
    final String statusKey = Strings.decode("");
    // getInt throws when the status is missing, while optString below gives an empty string for a
    // missing token, which TokenInfo.parse turns into a null value.
    final int code = json.getInt(statusKey);
    final String tokenKey = Strings.decode("");
    final String token1 = json.optString(tokenKey);
    final TokenInfo parsed = TokenInfo.parse(token1);
    final ValueHolder info = new ValueHolder();
    info.statusCode = code;
    info.value = parsed;
    return info;
  }
}
