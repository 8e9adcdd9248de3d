package app.book.model;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * A book's DRM licence: the device-id version and key version it was issued for, the key (the book's
 * public key and signature) and when it expires (0: never). Kept as JSON in the book's record.
 */
public class StatusInfo {
    public static final StatusInfo EMPTY = new StatusInfo(0, 0, "", 0L);
    public final int deviceIdVersion;
    public final int keyVersion;
    public final String key;
    public final long timestamp;

    public StatusInfo(int deviceIdVersion, int keyVersion, String key, long timestamp) {
        this.deviceIdVersion = deviceIdVersion;
        this.keyVersion = keyVersion;
        // A null key becomes an empty string, so isEmpty never meets null.
        this.key = key == null ? "" : key;
        this.timestamp = timestamp;
    }

    /**
     * Fields missing from the JSON come out as 0 or an empty key; JSON that does not parse throws.
     */
    public StatusInfo(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        this.deviceIdVersion = object.optInt(Strings.decode(""));
        this.keyVersion = object.optInt(Strings.decode(""));
        this.key = object.optString(Strings.decode(""));
        this.timestamp = object.optLong(Strings.decode(""));
    }

    /** A licence that holds now: one with a key that has not run out (a time of 0 never does). */
    public boolean isValid() {
        // The time is compared with currentTimeMillis, so it is in milliseconds since the epoch; 0
        // never runs out.
        return !isEmpty() && (timestamp == 0 || System.currentTimeMillis() < timestamp);
    }

    /** No licence: no key. */
    public boolean isEmpty() {
        return key.isEmpty();
    }

    public JSONObject toJson() throws Exception {
        // Built from toString, so if that falls back to an empty string this throws rather than
        // giving an empty object.
        return new JSONObject(toString());
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put(Strings.decode(""), deviceIdVersion);
            object.put(Strings.decode(""), keyVersion);
            object.put(Strings.decode(""), key);
            object.put(Strings.decode(""), timestamp);
        } catch (Exception e) {
            // A failed put gives an empty string rather than a partial object.
            return "";
        }
        return object.toString();
    }
}
