/*
 * Extends the base payload with a second attachment and user built from the same JSON. Every
 * payload method is overridden to answer from these instead of the inherited ones. Unlike the base
 * constructor, this one can throw JSONException through Attachment.fromJson.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;
import app.model.message.attachment.Attachment;
import app.reader.core.util.Strings;

public class BookMessageItem extends BaseMessageItem {

    public final Attachment bookInfo;

    public final UserInfo bookUser;


    public BookMessageItem(final JSONObject json) throws JSONException {
        // The base fields, including its own attachment and user, are still parsed and kept, but
        // the overridden methods below do not read them.
        super(json);

        bookInfo = Attachment.fromJson(json);
        final UserInfo bookUser = new UserInfo();
        bookUser.mUserId = bookInfo.label;
        bookUser.mIsVip = false;
        bookUser.mNickName = json.optString(Strings.lookup(""));
        bookUser.mIconUrl = json.optString(Strings.lookup(""));
        this.bookUser = bookUser;
    }

    @Override
    public UserInfo getUserInfo() {
        return bookUser;
    }

    @Override
    public String getText() {
        return bookInfo.checksum;
    }

    @Override
    public void fillJson(JSONObject json) {
        try {

            json.put(Strings.lookup(""), bookUser.mNickName);
            json.put(Strings.lookup(""), bookUser.mIconUrl);
        } catch (JSONException ignore) {
            //  ignore
        }
    }

    @Override
    public long getTimestamp() {
        return bookInfo.durationMillis / 1000L;
    }


}
