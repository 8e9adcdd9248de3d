package app.login.core;

import org.json.JSONObject;

import app.client.core.domain.user.profile.UserDetail;

/**
 * The signed-in user's details: the id, the name that the account shows, its contacts and its
 * profile (the nick name and icon; also named UserAccount).
 */
public class AccountUser extends AccountBase {
    public final String id;
    public final String name;
    /** The user's details as the account server gave them (the record's user object). */
    public final JSONObject extra;
    public String email = "";
    public String phone = "";
    public UserDetail detail = new UserDetail();

    public AccountUser(String id) {
        this(id, id);
    }

    public AccountUser(String id, String name) {
        this(id, name, new JSONObject());
    }

    private AccountUser(String id, String name, JSONObject params) {
        super(params);
        // A null id or name becomes empty, and the profile starts with the same id and nick name.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        this.extra = params;
        detail.userInfo.mUserId = this.id;
        detail.userInfo.mNickName = this.name;
    }

    @Override
    public String getNickName() {
        return detail.userInfo.mNickName;
    }

    public String getName() {
        return name;
    }

    /** The user of a stored record: the id, and the name from the record's user object (if any). */
    public static AccountUser create(String id, JSONObject user, String name) {
        // A null user object becomes an empty one, so extra is never null.
        JSONObject params = user == null ? new JSONObject() : user;
        // A given name wins over the record's "name"; with neither, the name is empty.
        return new AccountUser(id, name != null ? name : params.optString("name", ""), params);
    }
}
