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

    @Override
    public String toString() {
        return params.toString();
    }
}
