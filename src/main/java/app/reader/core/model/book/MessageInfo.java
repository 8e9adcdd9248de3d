package app.reader.core.model.book;

import app.reader.core.model.login.UserInfo;

/**
 * A comment or reply that a message of the message centre is about: its author, its id, its kind,
 * its text and what it answers.
 */
public class MessageInfo {
    public final UserInfo user = new UserInfo();
    public String id = "";
    /**
     * 0 until it is set.
     */
    public int kind;
    public String text = "";
    /**
     * Empty when the message answers nothing.
     */
    public String extra = "";
    /** In seconds. */
    public long timestamp;
}
