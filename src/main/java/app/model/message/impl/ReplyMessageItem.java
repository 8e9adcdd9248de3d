/*
 * Parses a reply notification from one flat JSON object into a MessageInfo record, with the same
 * field layout as the comment payload. It answers the payload methods from that record.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.book.MessageInfo;
import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

public class ReplyMessageItem extends LocalMessage.Payload {

    public MessageInfo reply;

    /**
     * Throws JSONException on any absent required key; only the nickname and icon URL default to
     * empty.
     */
    public static ReplyMessageItem parse(final JSONObject json) throws JSONException {

        final ReplyMessageItem item = new ReplyMessageItem();

        final MessageInfo info = new MessageInfo();

        info.user.mUserId = json.getString(Strings.lookup(""));
        info.user.mNickName = json.optString(Strings.lookup(""));
        info.user.mIconUrl = json.optString(Strings.lookup(""));
        info.id = json.getString(Strings.lookup(""));
        // PageContent checks this kind for type 27: 10 picks the reply-to-idea text, and any other
        // value picks the reply-of-reply text.
        info.kind = json.getInt(Strings.lookup(""));
        info.text = json.getString(Strings.lookup(""));
        info.extra = json.getString(Strings.lookup(""));
        info.timestamp = json.getLong(Strings.lookup(""));

        item.reply = info;

        return item;
    }

    public ReplyMessageItem() {}

    @Override
    public UserInfo getUserInfo() {
        return reply.user;
    }


    @Override
    public String getText() {
        return reply.text;
    }

    /**
     * Adds no keys when serialized.
     */
    @Override
    public void fillJson(JSONObject json) {

    }

    @Override
    public long getTimestamp() {
        return reply.timestamp;
    }

}
