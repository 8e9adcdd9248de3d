/*
 * Holds the credential set returned by the login endpoint and converts it between a JSON string,
 * through parse and toString, and the SDK's UserToken.
 */
package pelnofen.session;

import android.text.TextUtils;

import fm.pelnofen.qtsdk.entity.UserToken;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class TokenInfo {

  public final String accessToken;
  public final String refreshToken;
  public final String userId;
  public final int expiresIn;

  /**
   * The argument order puts expiresIn before userId, unlike the field order.
   */
  public TokenInfo(final String accessToken,
      final String refreshToken,
      final int expiresIn,
      final String userId) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.userId = userId;
    this.expiresIn = expiresIn;
  }

  public static TokenInfo parse(final String token) {
    // Null or empty input yields null, which loginThirdPart treats as a failed login.
    if (TextUtils.isEmpty(token)) {
      return null;
    }
    try {
      final JSONObject json = new JSONObject(token);
      // Access and refresh tokens default to empty strings and the expiry to 0 when absent; the
      // user id is required, and getString throws for a missing one, which ends in the null return
      // below.
      final String accessTokenKey = Strings.decode("");
      final String accessToken = json.optString(accessTokenKey);
      final String refreshTokenKey = Strings.decode("");
      final String refreshToken = json.optString(refreshTokenKey);
      final String expiresInKey = Strings.decode("");
      final int expiresIn = json.optInt(expiresInKey);
      final String userIdKey = Strings.decode("");
      final String userId = json.getString(userIdKey);
      final TokenInfo info = new TokenInfo(accessToken, refreshToken, expiresIn, userId);
      return info;
    } catch (JSONException e) {
    }
    return null;
  }

  public UserToken toUserToken() {
    final UserToken token = new UserToken();
    token.setAccessToken(accessToken);
    token.setRefreshToken(refreshToken);
    token.setExpiresIn(expiresIn);
    token.setUserId(userId);
    return token;
  }

  @Override
  public String toString() {
    final JSONObject json = new JSONObject();
    // Keys come from the same decode calls as parse; a JSONException leaves the object holding
    // only the fields added before it.
    try {
      final String accessTokenKey = Strings.decode("");
      json.put(accessTokenKey, accessToken);
      final String refreshTokenKey = Strings.decode("");
      json.put(refreshTokenKey, refreshToken);
      final String expiresInKey = Strings.decode("");
      json.put(expiresInKey, expiresIn);
      final String userIdKey = Strings.decode("");
      json.put(userIdKey, userId);
    } catch (JSONException e) {
    }
    return json.toString();
  }
}
