package app.api.book;

import app.reader.core.model.login.UserInfo;

/**
 * A contact card in a message: the person (payload), the card's link, description, name and time
 * (in seconds).
 */
public class ApiRequestData {
    /**
     * The field is final and never null: callers fill in this one person object in place.
     */
    public final UserInfo payload = new UserInfo();
    public String url = "";
    public String description = "";
    public String name = "";
    public long timestamp;
}
