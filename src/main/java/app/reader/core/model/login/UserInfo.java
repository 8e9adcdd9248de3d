package app.reader.core.model.login;

/**
 * A signed-in reader's public profile: id, nickname, avatar and membership.
 */
public class UserInfo {
    public String mUserId = "";
    public String mNickName = "";
    public String mIconUrl = "";
    public boolean mIsVip = false;

    /** The name to show: the nickname, else the id. */
    public String getAliasForDisplay() {
        // An empty or null nickname falls back to the id, which may itself be empty.
        return mNickName == null || mNickName.isEmpty() ? mUserId : mNickName;
    }

    /** Copies one profile's fields into another. */
    public static void copy(UserInfo from, UserInfo to) {
        // Field by field, so the target keeps its own identity; neither profile may be null.
        to.mUserId = from.mUserId;
        to.mNickName = from.mNickName;
        to.mIconUrl = from.mIconUrl;
        to.mIsVip = from.mIsVip;
    }
}
