/*
 * View helpers that accept a null view, plus a parser that maps gravity keywords to Gravity
 * constants. The visibility helpers switch only between VISIBLE and GONE, never INVISIBLE. The
 * boolean-returning helpers report whether the view was non-null, so callers can tell a missing
 * view from an applied change.
 */
package app.reader.util;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import app.reader.core.util.Strings;

public class LayoutUtils {
    public static int parseGravity(String gravity, int defaultGravity) {
        // Keywords are compared case-insensitively against decoded strings in a fixed order, and
        // the first match wins. Each match returns a single constant, so combined gravities are
        // never produced. Null, empty or unrecognised input returns defaultGravity.
        if (TextUtils.isEmpty(gravity)) {
            return defaultGravity;
        }

        if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.TOP;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.BOTTOM;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.LEFT;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.RIGHT;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.CENTER_VERTICAL;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.CENTER_HORIZONTAL;
        } else if (gravity.equalsIgnoreCase(Strings.decode(""))) {
            return Gravity.CENTER;
        } else {
            return defaultGravity;
        }
    }

    public static void setVisible(View view, boolean b) {
        if (view == null) return;
        // Hiding uses GONE, so the view also gives up its layout space.
        view.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View view) {
        if (view == null) return false;
        // Both INVISIBLE and GONE count as not visible, and a null view reports false.
        return view.getVisibility() == View.VISIBLE;
    }

    public static boolean setOnClickListener(View view, View.OnClickListener listener) {
        if (view == null) return false;
        view.setOnClickListener(listener);
        return true;
    }

    public static boolean hide(View view) {
        if (view == null) return false;
        view.setVisibility(View.GONE);
        return true;
    }

    public static boolean show(View view) {
        if (view == null) return false;
        view.setVisibility(View.VISIBLE);
        return true;
    }
}
