/*
 * Pairs a user's profile with a signature; both fields are public and start as non-null values.
 */
package app.client.core.domain.user.profile;

import app.client.core.domain.account.UserInfo;

/** The user's details: the profile. */
public class UserDetail {
    public UserInfo userInfo = new UserInfo();
    public String signature = "";

    public String getSignature() {
        return signature;
    }
}
