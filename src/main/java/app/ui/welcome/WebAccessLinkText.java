/*
 * Builds the web-access prompt from a string resource with two URL spans: user agreement over
 * characters 22–27 and privacy policy over 29–34. Both URLs are read from AppConfig on each call.
 */
package app.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import app.api.book.AppConfig;
import app.reader.res.AppResources;

public class WebAccessLinkText implements LinkTextProvider {

    private final Context context;

    public WebAccessLinkText(Context context) {
        this.context = context;
    }

    @Override
    public SpannableString getLinkText() {
        SpannableString text = new SpannableString(context.getString(AppResources.StringRes.welcome__web_access_view__cta_prompt));
        // The offsets are fixed against the resource text. If that text changes, the spans cover
        // the wrong words, and setSpan throws IndexOutOfBoundsException when an end offset passes
        // the string's length.
        text.setSpan(new URLSpan(AppConfig.get().getUserAgreementUrl()), 22, 28, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new URLSpan(AppConfig.get().getPrivacyPolicyUrl()), 29, 35, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return text;
    }
}
