package app.main.reader.text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.duokan.reader.DkApp;

import java.text.DecimalFormat;

/** Texts made of a string resource and values, the values in a text size of their own. */
public class TextFormats {
    /** The resource's text with the values put in (as %s), each at the size given (dp). */
    public static CharSequence formatResource(int resId, int valueSizeDp, Object... values) {
        // -1 keeps trailing empty parts, so "a %s" splits to ["a ", ""] and the last value is
        // still put in.
        String[] parts = DkApp.get().getString(resId).split("%s", -1);
        SpannableStringBuilder text = new SpannableStringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int start = text.length();
            // Missing values become empty text; extra values are ignored.
            text.append(i - 1 < values.length ? String.valueOf(values[i - 1]) : "");
            // true makes the size dp, not pixels; EXCLUSIVE_EXCLUSIVE keeps text appended later
            // out of the span.
            text.setSpan(new AbsoluteSizeSpan(valueSizeDp, true), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(parts[i]);
        }
        return text;
    }

    /** A number with at most one decimal place (3.25 is "3.3", 4.0 is "4"). */
    public static String formatNumber(double value) {
        // Uses the default locale, so the decimal separator may be a comma.
        return new DecimalFormat("0.#").format(value);
    }
}
