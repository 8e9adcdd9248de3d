package app.login.core;

import org.json.JSONObject;

/**
 * An account's parameters, kept as JSON in the account's record.
 */
public class AccountBase {
    private final JSONObject params;

    public AccountBase(JSONObject params) {
        this.params = params;
    }

    /** The account's nick name; none for an account that has no profile. */
    public String getNickName() {
        // Always empty here, whatever the parameters hold.
        return "";
    }

    @Override
    public String toString() {
        // The params must not be null, since this reads them.
        return params.toString();
    }
}
