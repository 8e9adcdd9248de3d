/*
 * Pushes pages onto the host's reader feature, optionally only after an account query succeeds,
 * and reports completion through onDone. Handlers share one instance built by the dispatcher, so
 * every push goes through pushPage2. When the account query fails, no page is pushed, but onDone
 * is still posted to the UI thread so the caller's flow can finish.
 */
package app.deeplink;

import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.reader.common.util.UiThread;
import app.reader.core.ui.ReaderFeature;
import framework.page.BasePage;
import framework.page.FeatureHost;

public class PageNavigator {
    private final FeatureHost host;

    public PageNavigator(FeatureHost host) {
        this.host = host;
    }

    /**
     * A null accountClass skips the account query and pushes at once. Otherwise the push waits for
     * the asynchronous query result.
     */
    public void openPageIfLoggedIn(final Class<? extends Account2> accountClass, final BasePage page, final boolean smooth, final Runnable onDone) {
        if (accountClass == null) {
            pushPage2(page, smooth, onDone);
        } else {
            AccountManager.getInstance().queryAccount(accountClass, new AccountManagerListener() {
                @Override
                public void onQueryAccountOk(Account2 account) {
                    pushPage2(page, smooth, onDone);
                }

                @Override
                public void onQueryAccountError(Account2 account, String error) {
                    UiThread.runOnUiThread(onDone);
                }
            });
        }
    }

    /**
     * Same flow as openPageIfLoggedIn, except that the account query takes no class filter.
     */
    public void openPageAfterAccountCheck(final BasePage page, final boolean smooth, final Runnable onDone) {
        AccountManager.getInstance().queryAccount(new AccountManagerListener() {
            @Override
            public void onQueryAccountOk(Account2 account) {
                // Failures while pushing the page are ignored.
                try {
                    pushPage2(page, smooth, onDone);
                } catch (Throwable ignore) {
                }
            }

            @Override
            public void onQueryAccountError(Account2 account, String error) {
                UiThread.runOnUiThread(onDone);
            }
        });
    }

    /**
     * In smooth mode, onDone is handed to pushPageSmoothly, so that call decides when it runs.
     * Otherwise the page is pushed directly and onDone is posted to the UI thread afterwards.
     */
    public void pushPage2(BasePage page, boolean smooth, Runnable onDone) {
        if (smooth) {
            host.queryFeature(ReaderFeature.class).pushPageSmoothly(page, onDone);
        } else {
            host.queryFeature(ReaderFeature.class).pushPage(page);
            UiThread.runOnUiThread(onDone);
        }
    }
}
