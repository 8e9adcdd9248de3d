/*
 * Reads a reply to the user's comment out of a message's data JSON into a MessageInfo, and answers
 * the sender, text and timestamp queries of a message item from it.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.book.MessageInfo;
import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

/**
 * A reply to the user's comment (message type 5): who replied, and the reply's id, text and time.
 */
public class PendingItem extends LocalMessage.Payload {
    public MessageInfo reply;

    /**
     * The user id, reply id, text and time are required and throw JSONException when absent; the
     * nickname and icon fall back to optString's defaults instead.
     */
    public static PendingItem fromJson(JSONObject json) throws JSONException {
        PendingItem item = new PendingItem();
        MessageInfo info = new MessageInfo();
        info.user.mUserId = json.getString(Strings.lookup(""));
        info.user.mNickName = json.optString(Strings.lookup(""));
        info.user.mIconUrl = json.optString(Strings.lookup(""));
        info.id = json.getString(Strings.lookup(""));
        info.text = json.getString(Strings.lookup(""));
        info.timestamp = json.getLong(Strings.lookup(""));
        item.reply = info;
        return item;
    }

    @Override
    public UserInfo getUserInfo() {
        return reply.user;
    }

    @Override
    public String getText() {
        return reply.text;
    }

    @Override
    public long getTimestamp() {
        return reply.timestamp;
    }

    @Override
    public void fillJson(JSONObject json) {
    }
}
