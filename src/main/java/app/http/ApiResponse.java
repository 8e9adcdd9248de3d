/*
 * Turns a JSON reply into a numeric code, a message and a payload of type T, letting a
 * ResponseParser decide how the payload object becomes T. parse tries three reply shapes in order.
 * First, a reply that carries the code field. Second, a reply whose string field differs from a
 * fixed value; the code is read from that string and there is no payload. Otherwise the reply is
 * treated as code 0 with an optional payload. Callers then check isSuccess, which accepts only
 * code 0.
 */
package app.http;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ApiResponse<T> {
    public static final NullParser NULL_PARSER = new NullParser();
    /**
     * Hands back the raw payload object only when the code is 0, and null for any other code. It
     * is built non-nullable, so parse skips it entirely when the payload key is absent from a
     * reply that has the code field.
     */
    public static final ResponseParser<JSONObject> OBJECT_PARSER = new ResponseParser<JSONObject>(false) {
        @Override
        public JSONObject parse(JSONObject json, int code, JSONObject data) throws JSONException {
            return parseObject(json, code, data);
        }

        public JSONObject parseObject(JSONObject json, int code, JSONObject data) throws JSONException {
            if (code == 0) {
                return data;
            } else {
                return null;
            }
        }
    };
    public int code;
    public String message;
    public T data;

    /**
     * The parser may be null, which always leaves data null. Any missing key or wrong-typed value
     * that the get* calls need raises JSONException.
     */
    public static ApiResponse parse(JSONObject json, ResponseParser parser) throws JSONException {
        ApiResponse response = new ApiResponse();
        if (json.has(Strings.decode(""))) {
            response.code = json.getInt(Strings.decode(""));
            response.message = json.optString(Strings.decode(""));
            // When the payload key is present, the parser receives that object. When it is absent,
            // a nullable parser is still called with null data so it can supply a default, while a
            // non-nullable parser is skipped.
            if (parser != null && json.has(Strings.decode("")))
                response.data = parser.parse(json, response.code, json.getJSONObject(Strings.decode("")));
            else
                response.data = parser == null || !parser.isNullable() ? null : parser.parse(json, response.code, null);
        } else if (!json.getString(Strings.decode("")).equals(Strings.decode(""))) {
            // Reached only when the code field is missing. The getString just above throws
            // JSONException if this key is absent as well. parseInt throws NumberFormatException,
            // not JSONException, for text that is not a whole number.
            response.code = Integer.parseInt(json.getString(Strings.decode("")));
            response.message = json.optString(Strings.decode(""));
            response.data = null;
        } else {
            response.code = 0;
            response.message = "";
            // Unlike the first branch, the nullable flag is not consulted here: any non-null
            // parser runs, with null data when the payload key is absent.
            if (parser != null && json.has(Strings.decode("")))
                response.data = parser.parse(json, response.code, json.getJSONObject(Strings.decode("")));
            else
                response.data = parser == null ? null : parser.parse(json, response.code, null);
        }
        return response;
    }

    public boolean isSuccess() {
        return (this.code == 0);
    }

    /**
     * The nullable flag is fixed at construction and tells ApiResponse.parse whether to call the
     * parser when no payload object exists.
     */
    public static abstract class ResponseParser<T> {
        private final boolean nullable;

        public ResponseParser(boolean nullable) {
            this.nullable = nullable;
        }

        public final boolean isNullable() {
            return this.nullable;
        }

        public abstract T parse(JSONObject json, int code, JSONObject data) throws JSONException;
    }

    /**
     * For calls where only the code and message matter; the payload is always null.
     */
    public static class NullParser extends ResponseParser<Void> {
        public NullParser() {
            super(false);
        }

        @Override
        public Void parse(JSONObject json, int code, JSONObject data) throws JSONException {
            return parseNull(json, code, data);
        }

        public Void parseNull(JSONObject json, int code, JSONObject data) throws JSONException {
            return null;
        }
    }
}
