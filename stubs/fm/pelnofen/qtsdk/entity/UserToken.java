/*
 * Holds what it is given; nothing here reads the refresh token or the expiry.
 */
package fm.pelnofen.qtsdk.entity;

/** Stand-in for the partner audio SDK's signed-in user: the user's id and tokens. */
public class UserToken {
    private String accessToken;
    private String refreshToken;
    private int expiresIn;
    private String userId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
