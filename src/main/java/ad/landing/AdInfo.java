/*
 * Ad entry parsed from JSON and kept only when its title, package name, icon URL and download URL
 * are all non-empty; the ad id and the click URL may be empty. Equality compares only the ad id,
 * so two entries with the same id count as equal even when their other fields differ.
 */
package ad.landing;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.core.util.Strings;

public class AdInfo extends AdData {
    private String adId;
    public String downloadUrl;
    public String iconUrl;
    private String clickUrl;
    public String packageName;
    public String title;

    /**
     * Private, so instances come only from fromJson, which enforces the required fields.
     */
    private AdInfo() {
    }

    public static AdInfo fromJson(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        AdInfo info = new AdInfo();
        // optString returns an empty string rather than null for missing keys, which is why the
        // checks below use isEmpty.
        info.adId = obj.optString(Strings.decode(""));
        info.title = obj.optString(Strings.decode(""));
        info.packageName = obj.optString(Strings.decode(""));
        info.downloadUrl = obj.optString(Strings.decode(""));
        info.iconUrl = obj.optString(Strings.decode(""));
        info.clickUrl = obj.optString(Strings.decode(""));
        if (TextUtils.isEmpty(info.title)) {
            return null;
        }
        if (TextUtils.isEmpty(info.packageName)) {
            return null;
        }
        if (TextUtils.isEmpty(info.iconUrl)) {
            return null;
        }
        if (TextUtils.isEmpty(info.downloadUrl)) {
            return null;
        }
        return info;
    }

    public final String buildReportUrl() {
        // Wraps the click URL between two fixed strings; the result is not cached, so it is
        // rebuilt on every call.
        return Strings.decode("") + this.clickUrl + Strings.decode("");
    }

    public final String getActionType() {
        return Strings.decode("");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdInfo)) {
            return false;
        }
        return TextUtils.equals(this.adId, ((AdInfo) o).adId);
    }
}
