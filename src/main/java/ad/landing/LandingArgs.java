/*
 * Builds the argument Bundle sent with a landing-page download request: a fixed set of defaults,
 * then whichever item text fields are present, then two fixed trailing values.
 */
package ad.landing;

import android.os.Bundle;
import android.text.TextUtils;

import app.reader.core.util.Strings;

public class LandingArgs {
    /**
     * Holds the two boolean defaults; buildBundle copies them into each new Bundle, so callers
     * never alter this one.
     */
    private final Bundle defaults;

    public LandingArgs() {
        this.defaults = new Bundle();
        this.defaults.putBoolean(Strings.decode(""), false);
        this.defaults.putBoolean(Strings.decode(""), true);
    }

    public Bundle buildBundle(ItemInfo info) {
        Bundle bundle = new Bundle();
        bundle.putAll(defaults);
        // Null or empty fields are left out entirely rather than stored as empty strings; info
        // itself must be non-null.
        if (!TextUtils.isEmpty(info.categoryName)) {
            bundle.putString(Strings.decode(""), info.categoryName);
        }
        if (!TextUtils.isEmpty(info.couponText)) {
            bundle.putString(Strings.decode(""), info.couponText);
        }
        if (!TextUtils.isEmpty(info.subtitle)) {
            bundle.putString(Strings.decode(""), info.subtitle);
        }
        if (!TextUtils.isEmpty(info.brand)) {
            bundle.putString(Strings.decode(""), info.brand);
        }
        if (!TextUtils.isEmpty(info.sellerName)) {
            bundle.putString(Strings.decode(""), info.sellerName);
        }
        bundle.putInt(Strings.decode(""), 1);
        bundle.putBoolean(Strings.decode(""), true);
        return bundle;
    }
}
