package app.api.book;

import app.reader.core.model.login.UserInfo;

/**
 * A user's page as a message names it: the user, the name, signature and place they show, or the
 * item they posted (title, id, note, status).
 */
public class UserProfile {
    /**
     * Made with the profile and never replaced. The string fields default to empty.
     */
    public final UserInfo user = new UserInfo();
    public String nickName = "";
    public String signature = "";
    public String location = "";
    public String title = "";
    public String id = "";
    public String note = "";
    public String status = "";
}
