/*
 * Builds the login privacy prompt as text with two tappable links, to the privacy policy and the
 * user agreement, both taken from AppConfig.
 */
package app.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;

import app.api.book.AppConfig;
import app.reader.res.AppResources;

public class LoginPrivacyPrompt implements LinkTextProvider {
    private final Context context;

    public LoginPrivacyPrompt(Context context) {
        this.context = context;
    }

    @Override
    public SpannableString getLinkText() {
        SpannableString webString = new SpannableString(context.getString(AppResources.StringRes.account__privacy_login_prompt));
        // Ranges are fixed character offsets with exclusive ends, so 9–13 links four characters;
        // they must match the localized string's wording, and flag 17 is SPAN_INCLUSIVE_EXCLUSIVE.
        webString.setSpan(new URLSpan(AppConfig.get().getPrivacyUrl()), 9, 13, 17);
        webString.setSpan(new URLSpan(AppConfig.get().getUserAgreementUrl()), 16, 20, 17);
        return webString;
    }
}
