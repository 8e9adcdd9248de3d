/*
 * Builds the personal settings screen from its layout and binds each row id to an Opener. A click
 * asks the ReaderFeature, found through the page's context, to push the page that opener builds. A
 * new page is built on each click, so nothing carries over between visits.
 */
package app.ui.settings;

import android.view.View;

import account.share.AccountSettingsView;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.reader.ui.widget.TitleBar;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The settings list of the personal tab: each row opens its page (the profile, the other accounts,
 * personalisation, auto-buy, book storage, redeem, feedback, about) on the page stack.
 */
public class PersonalSettingsView extends BasePage {

    public PersonalSettingsView(PageHost host) {
        super(host);
        setContentView(LayoutIds.personal__personal_settings_view);
        ((TitleBar) findViewById(IdRes.personal__personal_settings_view__header))
                .setLeftTitle(StringRes.personal__personal_settings_view__title);

        opens(IdRes.personal__personal_settings_view__profile, new Opener() {
            public BasePage open(PageHost host) {
                return new MiAccountProfilePage(host);
            }
        });
        opens(IdRes.personal__personal_settings_view__accounts, new Opener() {
            public BasePage open(PageHost host) {
                return new AccountSettingsView(host);
            }
        });
        opens(IdRes.personal__personal_settings_view__personalise, new Opener() {
            public BasePage open(PageHost host) {
                return new PersonaliseSettingsView(host);
            }
        });
        opens(IdRes.personal__personal_settings_view__auto_buy, new Opener() {
            public BasePage open(PageHost host) {
                return new AutoBuyPage(host);
            }
        });
        opens(IdRes.personal__personal_settings_view__storage, new Opener() {
            public BasePage open(PageHost host) {
                return new StorageSettingsPage(host);
            }
        });
        opens(IdRes.personal__personal_settings_view__redeem, new Opener() {
            public BasePage open(PageHost host) {
                // RedeemPage is used here as a content view, so a bare BasePage is made around it
                // to give the page stack a page to push.
                BasePage page = new BasePage(host);
                page.setContentView(new RedeemPage(host, false));
                return page;
            }
        });
        opens(IdRes.personal__personal_settings_view__feedback, new Opener() {
            public BasePage open(PageHost host) {
                return new FeedbackView(host, false);
            }
        });
        opens(IdRes.personal__personal_settings_view__about, new Opener() {
            public BasePage open(PageHost host) {
                return new AboutView(host);
            }
        });
    }

    /**
     * Builds the page a row opens. It is called anew on each click.
     */
    private interface Opener {
        BasePage open(PageHost host);
    }

    /**
     * findViewById has to find the row in the layout set above, so opens is only called after
     * setContentView. The opener runs at click time, not here.
     */
    private void opens(int rowId, final Opener opener) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page's context serves as the PageHost of the new page.
                FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).pushPage(opener.open(getContext()));
            }
        });
    }
}
