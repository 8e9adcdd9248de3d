/*
 * A placeholder payload with no user, empty text and time zero.
 */
package app.model.message.impl;

import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;

public class EmptyMessageItem extends LocalMessage.Payload {

    public EmptyMessageItem() {}

    @Override
    public UserInfo getUserInfo() {
        // Callers reading the user must handle this null.
        return null;
    }


    @Override
    public String getText() {
        return "";
    }

    @Override
    public void fillJson(JSONObject json) {

    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

}
