/*
 * Describes a keyed, labelled item that carries a duration, a checksum, an enabled flag and a
 * detail string, all fixed after construction. It can be built directly, by a constructor that
 * reads every field from JSON, or by two static readers that take four fields from JSON and fill
 * in the rest with defaults.
 */
package app.model.message.attachment;

import org.json.JSONObject;

import static app.reader.core.util.Strings.text;

public class Attachment {
    public final String key;
    public final String label;
    public final long durationMillis;
    public final String checksum;
    public final boolean enabled;
    public final String detail;

    public Attachment(String key, String label, boolean enabled, String detail, long durationMillis, String checksum) {
        this.key = key;
        this.label = label;
        this.enabled = enabled;
        this.detail = detail;
        this.durationMillis = durationMillis;
        this.checksum = checksum;
    }


    /**
     * Uses lenient opt getters, so missing keys give empty strings or zero instead of throwing.
     */
    public Attachment(JSONObject json) {
        key = json.optString(text(""));
        label = json.optString(text(""));
        // Only an integer value of exactly 1 counts as enabled; a missing key reads as 0, so the
        // item is disabled.
        enabled = json.optInt(text("")) == 1;
        detail = json.optString(text(""), "");
        // The stored number is scaled by 1000 into milliseconds, so 90 becomes 90000.
        durationMillis = json.optLong(text("")) * 1000;
        checksum = json.optString(text(""));
    }



    /**
     * Reads key, label, duration and checksum, and always sets enabled to false and detail to an
     * empty string.
     */
    public static Attachment fromJsonLegacy(JSONObject json) {
        String key = json.optString(text(""));
        String label = json.optString(text(""));
        long duration = json.optLong(text("")) * 1000;
        String checksum = json.optString(text(""));
        return new Attachment(key, label, false, "", duration, checksum);
    }

    /**
     * Reads the same four values in the same way as fromJsonLegacy, with the same fixed defaults.
     */
    public static Attachment fromJson(JSONObject json) {
        String key = json.optString(text(""));
        String label = json.optString(text(""));
        long duration = json.optLong(text("")) * 1000;
        String checksum = json.optString(text(""));
        return new Attachment(key, label, false, "", duration, checksum);
    }
}
