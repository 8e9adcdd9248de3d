package app.ui.settings;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.api.book.AppConfig;
import app.privacy.PrivacyManager2;
import app.reader.res.AppResources.StringRes;
import app.store.search.WebPage;
import framework.page.PageHost;

/**
 * The privacy consent page: the privacy terms (AppConfig's privacy address) over one button. Asking,
 * the button gives the consent ({@link PrivacyManager2#agree}); else it takes the consent given back
 * ({@link PrivacyManager2#decline}). Either closes the page.
 */
public class ConsentPage extends WebPage {
    public ConsentPage(PageHost host, boolean asking) {
        super(host);
        setPageTitle(host.getString(StringRes.settings__consent__title));
        Button button = new Button(host);
        // The button's text follows whether the page is asking for consent or taking it back.
        button.setText(asking ? StringRes.settings__consent__agree : StringRes.settings__consent__withdraw);
        button.setOnClickListener(v -> {
            if (asking) {
                PrivacyManager2.getInstance().agree();
            } else {
                PrivacyManager2.getInstance().decline();
            }
            // The page closes either way, after the consent has changed.
            requestDetach();
        });
        ((LinearLayout) mWebRootView).addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The terms load once the button is in place.
        loadUrl(AppConfig.getInstance().getPrivacyUrl());
    }
}
