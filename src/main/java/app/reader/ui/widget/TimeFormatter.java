package app.reader.ui.widget;

import android.content.Context;

/**
 * Measures for laying out the app's views.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The time as the device's date format shows it. */
    public static String format(Context context, long time) {
        // Date only, in the device's short date format and locale.
        return android.text.format.DateFormat.getDateFormat(context).format(new java.util.Date(time));
    }

    /** The time as the device's date format shows it, with the time of day where asked. */
    public static String format(Context context, long time, boolean withTime) {
        String date = format(context, time);
        // The time of day follows after a space, in the device's 12 or 24 hour setting.
        return withTime ? date + " " + android.text.format.DateFormat.getTimeFormat(context).format(new java.util.Date(time)) : date;
    }

    /** A user's name as a row shows it: without the spaces around it. */
    public static String formatName(String name) {
        // Null gives an empty string.
        return name == null ? "" : name.trim();
    }

    /** Hides the soft keyboard that the view's window shows. */
    public static void hideKeyboard(Context context, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing without the service or a view.
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The text with each occurrence of the words (ignoring case) in the colour. */
    public static CharSequence format(String text, String words, int color) {
        // Null text gives an empty string; null or empty words leave the text uncoloured.
        android.text.SpannableString shown = new android.text.SpannableString(text == null ? "" : text);
        if (text == null || words == null || words.isEmpty()) {
            return shown;
        }
        // Both are lowercased so the match ignores case.
        String lower = text.toLowerCase(), key = words.toLowerCase();
        // The search resumes after each match, so matches never overlap: "aa" in "aaa" colours
        // only the first two letters.
        for (int at = lower.indexOf(key); at >= 0; at = lower.indexOf(key, at + key.length())) {
            // A new span for each match, since one span object marks only one range.
            shown.setSpan(new android.text.style.ForegroundColorSpan(color), at, at + key.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return shown;
    }

    /** The easing of the reader's page animations: slow at the end. */
    public static android.view.animation.Interpolator createInterpolator(Context context) {
        // A factor of 1.5 slows the end more than the default of 1.
        return new android.view.animation.DecelerateInterpolator(1.5f);
    }

    /** Gives the view the drawable of that id as its background. */
    public static void setBackgroundResource(android.view.View view, int drawableId) {
        view.setBackgroundResource(drawableId);
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Asks the activity for the screen orientation (an {@code ActivityInfo.SCREEN_ORIENTATION_} value). */
    public static void requestOrientation(android.app.Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    /** The speed, in pixels a second, of a page turn that a released drag hands on. */
    public static int getSwipeDistance(Context context) {
        // The platform's minimum fling velocity, scaled for the screen's density.
        return android.view.ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /** How far a finger moves before its drag turns a page. */
    public static int getPanDistance(Context context) {
        // The platform's touch slop, scaled for the screen's density.
        return android.view.ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the soft keyboard for the view, or hides it where it shows. */
    public static void toggleKeyboard(Context context, android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            // Focus first, so the keyboard serves this view.
            view.requestFocus();
            // Shows the keyboard if hidden, hides it if shown.
            manager.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }
}
