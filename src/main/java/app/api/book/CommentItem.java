/*
 * A serializable holder for a comment's ids, message, position and timestamp, with non-null
 * defaults.
 */
package app.api.book;

import java.io.Serializable;

public class CommentItem implements Serializable {
    public String mPId = "";
    public String mUserId = "";
    public String mMessage = "";
    public int mPosition = 0;
    public long mDateLine = 0;
}
