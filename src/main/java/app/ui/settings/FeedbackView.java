/*
 * Builds a two-tab feedback page with a floating create button drawn over the tabs. Tab 0 is a
 * title-less web page that loads the feedback URL from AppConfig, and tab 1 is a PageContent.
 * Pressing the button looks up the account first, then either opens CreateFeedbackDialog or shows
 * a toast. The ThreadStore callbacks push data into tab 1 and switch to it. When autoOpen is set,
 * the first activation clicks the button itself.
 */
package app.ui.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.api.book.AppConfig;
import app.api.book.ThreadInfo;
import app.api.book.ThreadStore;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.reader.ui.widget.TabController;
import app.reader.ui.widget.ToastUtil;
import app.reader.util.net.NetworkMonitor;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.store.search.WebPage;
import framework.page.BasePage;
import framework.page.PageHost;

public class FeedbackView extends BasePage implements ThreadStore {
    private final boolean autoOpen;
    private final View feedbackButton;
    private final PageContent myFeedback;
    private final TabController pageController;

    public FeedbackView(PageHost host, boolean autoOpen) {
        super(host);
        this.autoOpen = autoOpen;
        FrameLayout frame = new FrameLayout(getContext());
        // Inflated against frame but not attached, so it gets the frame's layout params; it is
        // added after the tab content, so it draws on top.
        this.feedbackButton = LayoutInflater.from(getContext()).inflate(LayoutIds.personal__feedback_view_create, frame, false);
        this.feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup runs through a listener, so the network check and the dialog happen
                // only after an account result arrives.
                AccountManager.getInstance().queryAccount(new AccountManager.AccountManagerListener() {
                    @Override
                    public void onQueryAccountOk(Account2 account) {
                        if (NetworkMonitor.getInstance().isNetworkConnected()) {
                            // This page is passed as the dialog's ThreadStore argument.
                            new CreateFeedbackDialog(FeedbackView.this.getContext(), account, FeedbackView.this).show();
                        } else {
                            // A duration argument of 0 is passed to the toast.
                            ToastUtil.makeText(FeedbackView.this.getContext(), StringRes.general__shared__network_error, 0).show();
                        }
                    }

                    @Override
                    public void onQueryAccountError(Account2 account, String message) {
                        // The error's message is ignored; a fixed no-account string is shown
                        // instead.
                        ToastUtil.makeText(FeedbackView.this.getContext(), StringRes.personal__create_feedback_view__no_account, 0).show();
                    }
                });
            }
        });
        this.pageController = new TabController(getContext());
        this.myFeedback = new PageContent(getContext());
        WebPage commonFeedback = new WebPage(getContext());
        commonFeedback.setHasTitle(false);
        commonFeedback.loadUrl(AppConfig.getInstance().getFeedbackUrl());
        // Add order sets the indices: common is 0 and my is 1, and both callbacks below rely on
        // index 1.
        this.pageController.addTab(commonFeedback, getString(StringRes.personal__feedback_view__common));
        this.pageController.addTab(this.myFeedback, getString(StringRes.personal__feedback_view__my));
        frame.addView(this.pageController.getContentView());
        frame.addView(this.feedbackButton);
        setContentView(frame);
        // The tab controller is registered as a sub-controller before it is activated.
        addSubController(this.pageController);
        activate(this.pageController);
    }

    @Override // app.api.book.ThreadStore
    public void selectTab(int tabIndex) {
        this.myFeedback.update(tabIndex);
        // Index 1 is the PageContent tab updated on the line above.
        this.pageController.setCurrentTab(1);
    }

    @Override // app.api.book.ThreadStore
    public void onUserChanged(ThreadInfo threads) {
        this.myFeedback.update(threads);
        this.pageController.setCurrentTab(1);
    }

    @Override // framework.page.BasePage
    protected void onActive(boolean first) {
        super.onActive(first);
        // first limits the automatic click to the first activation, even if the page is activated
        // again later.
        if (first && this.autoOpen) {
            this.feedbackButton.performClick();
        }
    }

    @Override // framework.page.BasePage
    protected boolean onRequestDetach(BasePage source) {
        // Detaches this page whatever the source is, and returns true.
        requestDetach();
        return true;
    }
}
