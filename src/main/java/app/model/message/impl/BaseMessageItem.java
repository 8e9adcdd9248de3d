/*
 * Turns one flat JSON object into a message payload. Scalar fields are read with opt getters, and
 * an attachment is built from the same object. A user record is then assembled from the
 * attachment's label plus two JSON strings. The payload methods answer from that attachment and
 * user, not from the scalar fields.
 */
package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;
import app.model.message.attachment.Attachment;
import app.reader.core.util.Strings;

public class BaseMessageItem extends LocalMessage.Payload {

    public final String title;
    public final String messageId;
    public final String content;
    public final String url;
    public final int type;
    public final String summary;
    public final Attachment source;

    public final UserInfo user;


    public BaseMessageItem(final JSONObject json) {

        // optString and optInt never throw here; a missing key yields an empty string or 0.
        this.title = json.optString(Strings.lookup(""));
        this.messageId = json.optString(Strings.lookup(""));
        this.content = json.optString(Strings.lookup(""));
        this.url = json.optString(Strings.lookup(""));
        this.type = json.optInt(Strings.lookup(""));
        this.summary = json.optString(Strings.lookup(""));

        // Must run before the user is built, because the user id is taken from this attachment's
        // label.
        this.source = Attachment.fromJsonLegacy(json);

        final UserInfo user = new UserInfo();
        user.mUserId = source.label;
        user.mIsVip = false;
        user.mNickName = json.optString(Strings.lookup(""));
        user.mIconUrl = json.optString(Strings.lookup(""));
        this.user = user;
    }

    @Override
    public UserInfo getUserInfo() {
        return user;
    }

    @Override
    public String getText() {
        return source.checksum;
    }

    @Override
    public void fillJson(JSONObject json) {
        try {

            json.put(Strings.lookup(""), user.mNickName);
            json.put(Strings.lookup(""), user.mIconUrl);
        } catch (JSONException ignore) {
            //  ignore
        }
    }

    /**
     * Integer division truncates: a durationMillis of 1999 gives 1, and 5000 gives 5.
     */
    @Override
    public long getTimestamp() {
        return source.durationMillis / 1000L;
    }


}
