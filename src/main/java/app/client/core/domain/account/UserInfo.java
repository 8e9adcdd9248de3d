package app.client.core.domain.account;

/** The user's profile as the account service shows it: the id, the nick name and the icon. */
public class UserInfo {
    /**
     * Empty strings, not null, until the service fills them.
     */
    public String mUserId = "";
    public String mNickName = "";
    public String mIconUrl = "";
}
