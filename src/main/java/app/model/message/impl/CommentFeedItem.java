/*
 * Parses a comment-feed notification from one flat JSON object into two records: the comment that
 * was written, with its author, text and time, and the profile entry it refers to. The payload
 * methods answer entirely from the comment record.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.book.CommentInfo;
import app.api.book.UserProfile;
import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

public class CommentFeedItem extends LocalMessage.Payload {

    public CommentInfo author;
    public UserProfile quote;

    /**
     * Keys read with getString or getLong are required and throw JSONException when absent, which
     * aborts the whole parse. Only the nickname, icon URL and note fall back to an empty string.
     */
    public static CommentFeedItem parse(final JSONObject json) throws JSONException {

        final CommentFeedItem item = new CommentFeedItem();

        final CommentInfo author = new CommentInfo();
        author.user.mUserId = json.getString(Strings.lookup(""));
        author.user.mNickName = json.optString(Strings.lookup(""));
        author.user.mIconUrl = json.optString(Strings.lookup(""));
        author.id = json.getString(Strings.lookup(""));
        author.text = json.getString(Strings.lookup(""));
        author.setTimestamp(json.getLong(Strings.lookup("")));

        item.author = author;

        UserProfile quote = new UserProfile();
        quote.user.mUserId = json.getString(Strings.lookup(""));
        quote.title = json.getString(Strings.lookup(""));
        quote.id = json.getString(Strings.lookup(""));
        quote.note = json.optString(Strings.lookup(""));
        quote.status = json.getString(Strings.lookup(""));

        item.quote = quote;

        return item;
    }

    public CommentFeedItem() {}

    @Override
    public UserInfo getUserInfo() {
        return author.user;
    }


    @Override
    public String getText() {
        return author.text;
    }

    /**
     * Writes only the author's nickname and icon URL. A JSONException from either put is
     * swallowed, so the second key can be left unwritten when the first fails.
     */
    @Override
    public void fillJson(final JSONObject json) {
        try {
            json.put(Strings.lookup(""), author.user.mNickName);
            json.put(Strings.lookup(""), author.user.mIconUrl);
        } catch (JSONException ignore) {
            //  ignore
        }
    }

    @Override
    public long getTimestamp() {
        return author.getTimestamp();
    }

}
