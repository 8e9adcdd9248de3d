/*
 * Builds an agreement dialog from a layout holding a prompt with clickable links and a login
 * button. Pressing the button runs the inherited onAgree, which dismisses the dialog, records
 * agreement and notifies the listener.
 */
package app.ui.welcome;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.reader.res.AppResources;

public class AccountPrivacyLoginDialog extends AgreementDialog {

    public AccountPrivacyLoginDialog(Context context, CharSequence prompt, String title, DialogListener callback) {
        super(context, callback, title);
        setContentView(AppResources.LayoutIds.account__privacy_login_view);

        // Both views are looked up after setContentView, because findViewById searches the layout
        // that call installed.
        TextView cta = (TextView) findViewById(AppResources.IdRes.account__privacy_login_prompt);
        View loginButton = findViewById(AppResources.IdRes.account__privacy_login_account);

        cta.setText(prompt);
        // LinkMovementMethod lets URL spans in the prompt respond to taps; without it the links
        // are drawn but do nothing.
        cta.setMovementMethod(LinkMovementMethod.getInstance());
        cta.setLinkTextColor(getContext().getResources().getColor(AppResources.ColorRes.general__shared__c1));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgree();
            }
        });
    }
}
