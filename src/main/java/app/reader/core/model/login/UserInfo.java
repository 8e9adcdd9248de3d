package app.reader.core.model.login;

/**
 * A signed-in reader's public profile: id, nickname, avatar and membership.
 */
public class UserInfo {
    public String mUserId = "";
    public String mNickName = "";
    public String mIconUrl = "";
    public boolean mIsVip = false;
}
