package app.reader.personal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import app.login.core.Account2;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.privacy.PrivacyManager2;
import app.reader.common.util.UiThread;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.ui.personal.recommend.NewbieBooksRecommendView;
import app.reader.core.util.Strings;
import app.reader.ui.widget.TabController;
import app.reader.res.AppResources;
import app.store.search.WebPage;
import app.ui.settings.PersonalSettingsView;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The main screen's personal tab: the personal centre over the user's web page (the active store
 * page), the hint of coins that expire soon, the settings entry and a loading view over it. Each time it shows, it runs its checks in turn:
 * the privacy (asked of a user who has not agreed), the sign-in (a guest gets the surfing guide
 * and the warning that offers to sign in) and the account (a signed-in user signs in by itself
 * once with the system's account, then the page refreshes when the main thread is idle).
 */
public class PersonalPage extends BasePage implements AccountListener {
    /**
     * state always holds one of these two values, and is STATE_GUEST until the sign-in has been
     * checked.
     */
    static final int STATE_SIGNED_IN = 1;
    static final int STATE_GUEST = 3;

    final WebPage storePage;
    final ViewportState centerPage;
    final LoadingView loadingView;
    final TextView coinHintView;
    final FrameLayout overlay;
    final SurfingGuideView guideView;
    final TextView settingsEntry;
    boolean loggedIn = false;
    int state = STATE_GUEST;
    private AnonymousWarningDialog warningDialog;

    public PersonalPage(PageHost host) {
        super(host);
        FrameLayout root = new FrameLayout(host);
        // Children are drawn in the order they are added: store page, centre page, coin hint,
        // guide overlay, settings entry, then the loading view on top.
        storePage = new ActiveStorePage(this, host);
        addSubController(storePage);
        root.addView(storePage.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        centerPage = new ViewportState(this, host);
        addSubController(centerPage);
        root.addView(centerPage.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        coinHintView = new TextView(host);
        coinHintView.setText(AppResources.StringRes.personal__coin_hint);
        coinHintView.setVisibility(View.GONE);
        root.addView(coinHintView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        overlay = new FrameLayout(host);
        guideView = new SurfingGuideView(host);
        overlay.addView(guideView);
        // INVISIBLE rather than GONE, so the overlay keeps its layout while it is hidden.
        overlay.setVisibility(View.INVISIBLE);
        root.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        settingsEntry = new app.reader.ui.widget.TextButton(host);
        settingsEntry.setText(AppResources.StringRes.personal__personal_settings_view__title);
        settingsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).pushPage(new PersonalSettingsView(getContext()));
            }
        });
        root.addView(settingsEntry, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        loadingView = new LoadingView(host);
        root.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // The account listener is added only on the first activation and removed in
        // onDetachFromStub, not in onDeactive. The page therefore hears account changes while it
        // is in the background.
        if (firstTime) {
            activate(storePage);
            activate(centerPage);
            AccountManager.getInstance().addListener(this);
            if (ReaderEnv.get().shouldShowNewbieGuide() && getParent() instanceof TabController) {
                showNewbieBooks(((TabController) getParent()).getTabBar());
            }
        }
        // The loader shows on every activation. runIdleCheck, an account change or deactivation
        // hides it.
        loadingView.start();
        // Posted, so the checks start only after the current main-thread work. showWarning is the
        // second runnable.
        UiThread.post(new PrivacyCheckRunnable(this, new AutoLoginRunner(this), new Runnable() {
            @Override
            public void run() {
                showWarning();
            }
        }));
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        // Leaving the page hides the loader, even in the middle of a check.
        loadingView.stop();
    }

    @Override
    protected void onDetachFromStub() {
        // Removed before super, so no account event reaches a page that is being detached.
        AccountManager.getInstance().removeListener(this);
        super.onDetachFromStub();
    }

    /** The privacy first: agreed, the page goes on as it is; else the user is asked. */
    void runWithPrivacyCheck(Runnable first, Runnable second) {
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            // Agreed: the mode stays the current state, and only the next check is posted.
            runWithPrivacyMode(state, first, second);
        } else {
            PrivacyManager2.getInstance().checkPrivacyAgreed(new ConfirmDialogListener(this, first, second), Strings.get(""));
        }
    }

    void runWithPrivacyMode(int mode, Runnable first, Runnable second) {
        // The state is set before the sign-in check is posted.
        state = mode;
        UiThread.post(new LoginCheckRunnable(this, first, second));
    }

    /** Then the sign-in: a guest sees the guide and is offered to sign in (second), then first runs. */
    void runWithLoginCheck(Runnable first, Runnable second) {
        loggedIn = AccountManager.getInstance().isLogin();
        state = loggedIn ? STATE_SIGNED_IN : STATE_GUEST;
        if (loggedIn) {
            UiThread.post(new AccountCheckRunnable(this, first, second));
        } else {
            overlay.setVisibility(View.VISIBLE);
            guideView.updateUpgradeView();
            guideView.trackShownViews();
            // For a guest, second runs before first, and first runs whether or not second is null.
            if (second != null) {
                second.run();
            }
            first.run();
        }
    }

    /** Then the account: signed in, the guide goes away and first runs. */
    void runWithAccountCheck(Runnable first, Runnable second) {
        new HideAndRunRunnable(this, first).run();
    }

    /** A new user's book recommendation, over the main screen; it leaves towards the tabs. */
    void showNewbieBooks(ViewGroup tabBar) {
        FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).showPopup(new NewbieBooksRecommendView(getContext(),
                AppResources.LayoutIds.surfing__newbie_books_recommend_view, NewbieBooksRecommendView.GROUP_A, tabBar));
    }

    void showPopup(WebPage popup) {
        FeatureHost.from(getContext()).queryFeature(ReaderFeature.class).showPopup(popup);
    }

    /** A guest is warned, once a page, that the account offers more; its button signs in. */
    void showWarning() {
        // warningDialog is never cleared, so a page shows the warning at most once in its life,
        // even after a later sign-out.
        if (!loggedIn && warningDialog == null) {
            warningDialog = new AnonymousWarningDialog(getContext());
            warningDialog.show();
        }
    }

    /** Shows what the account state asks: the coin hint only to a signed-in user, once a day. */
    void refreshPage() {
        loggedIn = AccountManager.getInstance().isLogin();
        state = loggedIn ? STATE_SIGNED_IN : STATE_GUEST;
        // A signed-in user's overlay goes INVISIBLE; a guest sees the guide.
        overlay.setVisibility(loggedIn ? View.INVISIBLE : View.VISIBLE);
        if (!loggedIn) {
            // A guest's hint is hidden at once. A signed-in user's hint is left as it is, and a
            // session opens only if the hint has not been shown today.
            coinHintView.setVisibility(View.GONE);
        } else if (!ReaderEnv.get().isExpiringCoinHintShownToday()) {
            new CoinHintSession(this).open();
        }
    }

    void refreshAfterOk() {
        refreshPage();
    }

    /** The main thread is idle after the auto login: the page shows the account as it is now. */
    void runIdleCheck() {
        refreshPage();
        loadingView.stop();
    }

    @Override
    public void onAccountLoginedTopHalf(Account2 account) {
    }

    @Override
    public void onAccountLoginedBottomHalf(Account2 account) {
        onAccountDetailChanged(account);
    }

    @Override
    public void onAccountLogoff(Account2 account) {
        onAccountDetailChanged(account);
    }

    @Override
    public void onAccountDetailChanged(Account2 account) {
        // Account events can still arrive when the page is not attached, and only an attached page
        // refreshes.
        if (isAttached()) {
            refreshPage();
            loadingView.stop();
        }
    }

    /** The page's loading indicator: shown from start until stopped or cancelled. */
    static class LoadingView extends ProgressBar {
        LoadingView(Context context) {
            super(context);
            // Hidden until start is called.
            setVisibility(View.GONE);
        }

        void start() {
            setVisibility(View.VISIBLE);
        }

        void stop() {
            setVisibility(View.GONE);
        }

        void cancel() {
            // Cancelling is the same as stopping.
            stop();
        }
    }
}
