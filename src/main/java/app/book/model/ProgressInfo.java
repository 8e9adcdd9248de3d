/*
 * Value type holding an index, limit, label and percent, with conversions to and from a cloud
 * PointLong and a JSON string. JSON keys come from Strings.lookup, so fromJson and toString must
 * use matching keys in the same roles for a round trip.
 */
package app.book.model;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ProgressInfo {
    public final int index;
    public final int limit;
    public final String label;
    public final float percent;

    public ProgressInfo(
        int index,
        int limit,
        String label,
        float percent) {
        super();
        this.index = index;
        this.limit = limit;
        this.label = label;
        // Clamps percent into the range 0 to 100; for example, 150 becomes 100 and -5 becomes 0. A
        // NaN value passes through unchanged, because Math.min and Math.max both return NaN.
        this.percent =
            Math.max(0.0F, Math.min(percent, 100.0F));
    }

    public static app.reader.core.book.cloud.PointLong fromStored(ProgressInfo info) {
        if (info == null) {
            return null;
        }
        // The two middle PointLong arguments are fixed at 0, and percent is not carried over, so a
        // round trip through PointLong loses it.
        return new app.reader.core.book.cloud.PointLong
            (info.index, 0L, 0L, info.label, info.limit);
    }

    public static ProgressInfo fromJson(String json) {
        // Any parse failure or missing required key yields null rather than an exception. The
        // fourth key is optional and defaults to 0.
        try {
            JSONObject jsonObject = new JSONObject(json);
            return new ProgressInfo(
                jsonObject.getInt(
                    Strings.lookup("")),
                jsonObject.getInt(
                    Strings.lookup("")),
                jsonObject.getString(
                    Strings.lookup("")),
                (float) jsonObject.optDouble(Strings.lookup(""), 0.0));
        } catch (Throwable t) {
            return null;
        }
    }

    public static ProgressInfo fromCloud(app.reader.core.book.cloud.PointLong point) {
        if (point == null) {
            return null;
        }
        // Index and limit are narrowed to int by casts, and percent is set to 0.
        return new ProgressInfo(
                (int) point.getIndex(),
                (int) point.getLimit(),
                point.getLabel(),
                0.0f);
    }

    public static boolean isSameProgress(ProgressInfo info1, ProgressInfo info2) {
        if (info1 == info2) {
            return true;
        }
        if (info1 == null || info2 == null) {
            return false;
        }
        // Percent is ignored, so two values that differ only in percent count as the same.
        // TextUtils.equals treats two null labels as equal.
        return TextUtils.equals(info1.label, info2.label)
                && info1.index == info2.index
                && info1.limit == info2.limit;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(
                Strings.lookup(""), index);
            jsonObject.put(
                Strings.lookup(""), limit);
            jsonObject.put(
                Strings.lookup(""), label);
            jsonObject.put(
                Strings.lookup(""), percent);
        } catch (Throwable t) {
            // Do nothing
        }
        return jsonObject.toString();
    }
}
