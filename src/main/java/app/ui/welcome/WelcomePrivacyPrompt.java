/*
 * Builds the welcome screen's privacy prompt as text linking to the privacy policy and the user
 * agreement, with both URLs taken from AppConfig.
 */
package app.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;

import app.api.book.AppConfig;
import app.reader.res.AppResources;

public class WelcomePrivacyPrompt implements LinkTextProvider {
    private final Context context;

    public WelcomePrivacyPrompt(Context context) {
        this.context = context;
    }

    @Override
    public SpannableString getLinkText() {
        String htmlText = context.getString(AppResources.StringRes.welcome__web_access_view__user_privacy_prompt);
        SpannableString webString = new SpannableString(htmlText);
        // Offsets are fixed with exclusive ends, so 23–27 and 30–34 each link four characters;
        // changing the string's wording means moving these ranges. Flag 17 is
        // SPAN_INCLUSIVE_EXCLUSIVE.
        webString.setSpan(new URLSpan(AppConfig.get().getPrivacyUrl()), 23, 27, 17);
        webString.setSpan(new URLSpan(AppConfig.get().getUserAgreementUrl()), 30, 34, 17);
        return webString;
    }
}
