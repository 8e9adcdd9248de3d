/*
 * Parses a comment notification from one flat JSON object into a MessageInfo record, whose user,
 * text and time back the payload methods.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.book.MessageInfo;
import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

public class CommentMessageItem extends LocalMessage.Payload {

    public MessageInfo comment;

    /**
     * Every key except nickname and icon URL is required; a missing one throws JSONException
     * before any item is returned.
     */
    public static CommentMessageItem parse(final JSONObject json) throws JSONException {

        final CommentMessageItem item = new CommentMessageItem();

        final MessageInfo info = new MessageInfo();

        info.user.mUserId = json.getString(Strings.lookup(""));
        info.user.mNickName = json.optString(Strings.lookup(""));
        info.user.mIconUrl = json.optString(Strings.lookup(""));
        info.id = json.getString(Strings.lookup(""));
        // PageContent switches on this kind for type 17 messages; for example, kind 4 selects the
        // reply-of-reply text.
        info.kind = json.getInt(Strings.lookup(""));
        info.text = json.getString(Strings.lookup(""));
        info.extra = json.getString(Strings.lookup(""));
        info.timestamp = json.getLong(Strings.lookup(""));

        item.comment = info;

        return item;
    }

    public CommentMessageItem() {}

    @Override
    public UserInfo getUserInfo() {
        return comment.user;
    }


    @Override
    public String getText() {
        return comment.text;
    }

    /**
     * Writes nothing, so serializing this payload adds no keys.
     */
    @Override
    public void fillJson(JSONObject json) {

    }

    @Override
    public long getTimestamp() {
        return comment.timestamp;
    }

}
