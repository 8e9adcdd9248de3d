package app.audio.menu;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/** Reads a book's server info (its offers: coupons and kin) out of the store's detail of it. */
final class BookOpenSession {
    private BookOpenSession() {
    }

    /** The detail's server info, or null where the detail holds none or is not JSON. */
    static JSONObject parseServerInfo(String detailJson) {
        try {
            // Bad JSON or a null detail falls into the catch and gives null, the same as a missing
            // key.
            return new JSONObject(detailJson).optJSONObject(Strings.decode(""));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
