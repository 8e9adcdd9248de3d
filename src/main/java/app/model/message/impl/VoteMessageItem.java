/*
 * Parses a vote notification from one flat JSON object into an ImageInfo record, whose user, kind
 * and time back the payload methods.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.ImageInfo;
import app.reader.core.model.login.UserInfo;
import app.reader.core.util.Strings;

public class VoteMessageItem extends LocalMessage.Payload {

    public ImageInfo vote;

    public static VoteMessageItem parse(final JSONObject json) throws JSONException {

        final VoteMessageItem item = new VoteMessageItem();

        final ImageInfo info = new ImageInfo();

        info.user.mUserId = json.getString(Strings.lookup(""));
        info.user.mNickName = json.optString(Strings.lookup(""));
        info.user.mIconUrl = json.optString(Strings.lookup(""));
        info.id = json.getString(Strings.lookup(""));
        // PageContent reads this kind for type 18: 0 and 1 pick vote texts, and other values pick
        // the tip text.
        info.kind = json.getInt(Strings.lookup(""));
        info.content = json.getString(Strings.lookup(""));
        info.timestamp = json.getLong(Strings.lookup(""));

        item.vote = info;

        return item;
    }

    public VoteMessageItem() {}

    @Override
    public UserInfo getUserInfo() {
        return vote.user;
    }


    /**
     * Always empty; the parsed content string stays on the record and is not returned here.
     */
    @Override
    public String getText() {
        return "";
    }

    /**
     * Serializes nothing.
     */
    @Override
    public void fillJson(JSONObject json) {

    }

    @Override
    public long getTimestamp() {
        return vote.timestamp;
    }

}
