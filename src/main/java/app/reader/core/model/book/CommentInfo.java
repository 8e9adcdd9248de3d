package app.reader.core.model.book;

import app.reader.core.model.login.UserInfo;

/**
 * A book comment in a feed message: its author, id, text and time (in seconds).
 */
public class CommentInfo {
    /**
     * Final: another profile's fields are copied in, with UserInfo.copy.
     */
    public final UserInfo user = new UserInfo();
    public String id = "";
    public String text = "";
    /**
     * In seconds, not milliseconds; multiply by 1000 for a Date.
     */
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
