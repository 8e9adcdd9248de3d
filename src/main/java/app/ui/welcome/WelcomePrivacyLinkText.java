/*
 * Builds the welcome privacy text from a string resource with two URL spans: user agreement over
 * characters 11–14 and privacy policy over 18–21. Both URLs are read from AppConfig on each call.
 */
package app.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import app.api.book.AppConfig;
import app.reader.res.AppResources;

public class WelcomePrivacyLinkText implements LinkTextProvider {

    private final Context context;

    public WelcomePrivacyLinkText(Context context) {
        this.context = context;
    }

    @Override
    public SpannableString getLinkText() {
        SpannableString text = new SpannableString(context.getString(AppResources.StringRes.welcome__welcome_privacy_text));
        // The offsets are fixed against the resource text; if that text changes, the links cover
        // the wrong words or setSpan throws when an end offset passes the string's length.
        text.setSpan(new URLSpan(AppConfig.get().getUserAgreementUrl()), 11, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new URLSpan(AppConfig.get().getPrivacyPolicyUrl()), 18, 22, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return text;
    }
}
