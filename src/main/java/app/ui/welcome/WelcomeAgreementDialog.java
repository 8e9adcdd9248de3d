/*
 * Agreement dialog restyled for the welcome flow, with a 293 dp width, zeroed message and button
 * padding, its own sizes and colors, and skip and ok buttons. The prompt becomes the message, and
 * agreeing or declining follows AgreementDialog.
 */
package app.ui.welcome;

import android.content.Context;
import android.graphics.Color;

import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.core.ui.scroll.DisplayUtils;

public class WelcomeAgreementDialog extends AgreementDialog {


    public WelcomeAgreementDialog(Context context, CharSequence prompt, String title, DialogListener callback) {
        super(context, callback, title);

        // This sets the displayed title from a resource; the title argument reaches only getText
        // through the superclass.
        setTitle(AppResources.StringRes.welcome__easy_web_access_view__title);
        setNegativeButton(AppResources.StringRes.welcome__easy_web_access_view__skip,
                Color.parseColor(Strings.value("")));
        setPositiveText(AppResources.StringRes.welcome__easy_web_access_view__ok);
        setWidth(DisplayUtils.dp(getContext(), 293.0f));

        setTitleSize(13);
        setMessageSize(16);
        setButtonSize(15);

        // Only the top title padding is set, 11 dp converted to pixels for the current display.
        setTitlePadding(0, DisplayUtils.dp(getContext(), 11.0f), 0, 0);
        setTitleColor(Color.parseColor(Strings.value("")));
        setMessageColor(Color.parseColor(Strings.value("")));

        setMessagePadding(0,0,0,0);
        setButtonPadding(0,0,0,0);

        setMessage(prompt);

    }
}
