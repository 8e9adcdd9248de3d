package app.model.message.impl;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.model.login.UserInfo;

/**
 * The message centre's item types: {@link Message2} is what a message is about (its sender, text
 * and time), a {@link Factory} makes one from a message's type and JSON.
 */
public interface FeatureHost {

    abstract class Message2 {
        public abstract UserInfo getUserInfo();

        public abstract String getText();

        /** In seconds. */
        public abstract long getTimestamp();

        /** Writes what the item keeps of its sender into a message's JSON. */
        public abstract void fillJson(JSONObject json);
    }

    interface Factory {
        /**
         * Called for every fetched message; a message without a data object gets an empty one,
         * never null. A JSONException fails the whole fetch.
         */
        Message2 create(int type, JSONObject json) throws JSONException;
    }
}
