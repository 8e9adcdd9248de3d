package app.api.book;

import app.reader.core.model.login.UserInfo;

/**
 * What a vote or picture message is about: who sent it, its id, kind and type, title, link,
 * content and time (in seconds).
 */
public class ImageInfo {
    /**
     * Final and always present, so its fields are filled in place.
     */
    public final UserInfo user = new UserInfo();
    public String id = "";
    public int kind;
    public int type;
    public String title = "";
    public String url = "";
    public String content = "";
    /**
     * In seconds, as the class comment says, and not converted here.
     */
    public long timestamp;
}
