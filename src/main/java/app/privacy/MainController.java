package app.privacy;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import app.book.model.BookItem;
import app.core.ui.scroll.DisplayUtils;
import app.deeplink.UriDispatcher;
import app.core.ui.scroll.GestureHandler;
import app.core.ui.scroll.PageCallback;
import app.ebook.core.host.ManagedActivity;
import app.reader.core.ui.ReaderFeature;
import app.bookshelf.explorer.BookshelfPage;
import app.reader.personal.PersonalPage;
import app.reader.personal.SurfingGuideHost;
import app.reader.res.AppResources;
import app.reader.ui.widget.TabController;
import app.store.payment.ComicPage;
import app.store.payment.LoadingUrlTabController;
import app.store.payment.PagedTabController;
import app.store.payment.PaymentTabFirst;
import app.store.payment.PaymentTabSecond;
import app.store.payment.PaymentTabThird;
import app.store.payment.PrivacyUrlTabController;
import app.store.payment.SimpleUrlTabController;
import app.store.payment.WebTabController;
import app.store.search.SearchHost;
import app.store.search.WebPage;
import com.app.reader.store.widget.SearchBarFeature;
import app.ui.swipeback.BasePopup;
import app.ui.swipeback.HorizontalSlideController;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The main screen after consent: a stack of pages (HorizontalSlideController) whose root is the
 * home, a tabbed page that starts with the store, under a layer of popups. It is the activity's
 * ReaderFeature: pages push pages and show popups through it, links open web pages, books open in
 * the activity.
 */
public class MainController extends ContentController implements ReaderFeature, SearchBarFeature {
    private final ManagedActivity activity;
    private final PageHost host;
    private final BasePopup root;
    private final HorizontalSlideController pages;
    private final HomePage home;
    private final UriDispatcher deepLinks;

    /**
     * The home: the tabs of the main screen, the store first. It is the host's SurfingGuideHost:
     * it lays views over the tabs, keeps the sync and guide state that the pages report, and hands
     * gestures that pages give it the touches on the home.
     */
    public static class HomePage extends TabController implements SurfingGuideHost {
        /**
         * Wraps the tabs so that views can be laid over them and touches reach the gestures first.
         */
        private final FrameLayout overlay;
        private final PageCallback gestures = new PageCallback();
        private boolean syncing = false;
        private boolean upgradeDismissed = false;
        private boolean guideHidden = false;
        private boolean resumed = false;

        public HomePage(PageHost host) {
            super(host);
            final View tabs = getContentView();
            overlay = new FrameLayout(host) {
                @Override
                public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
                    // Returning true here takes the touch away from the tabs and gives it to the
                    // gesture detectors.
                    return gestures.onInterceptTouchEvent(this, event);
                }

                @Override
                public boolean onTouchEvent(android.view.MotionEvent event) {
                    return gestures.onTouch(this, event);
                }
            };
            // The tabs are the overlay's first child, so views added later draw above them.
            overlay.addView(tabs, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setContentView(overlay);
            // Registered with the host so that pages find the home as their SurfingGuideHost.
            host.registerFeature(this);

            final PagedTabController store = new PagedTabController(host);
            // One callback serves all the store tabs: scrolling any of them schedules a new search
            // hint.
            app.store.payment.PageCallback followScroll = new app.store.payment.PageCallback() {
                @Override
                public void onTabScrolled(WebTabController tab) {
                    store.scheduleSearchHintUpdate();
                }
            };
            store.addTab(new PaymentTabFirst(host, followScroll), getString(AppResources.StringRes.store__tab__first));
            store.addTab(new PaymentTabSecond(host, followScroll), getString(AppResources.StringRes.store__tab__second));
            store.addTab(new PaymentTabThird(host, followScroll), getString(AppResources.StringRes.store__tab__third));
            store.addTab(new ComicPage(host, followScroll), getString(AppResources.StringRes.store__tab__comic));
            store.addTab(new LoadingUrlTabController(host, followScroll), getString(AppResources.StringRes.store__tab__new));
            store.addTab(new SimpleUrlTabController(host, followScroll), getString(AppResources.StringRes.store__tab__help));
            store.addTab(new PrivacyUrlTabController(host, followScroll), getString(AppResources.StringRes.store__tab__privacy));
            addTab(new BookshelfPage(host), getString(AppResources.StringRes.main__home__shelf));
            addTab(store, getString(AppResources.StringRes.main__home__store));
            addTab(new PersonalPage(host), getString(AppResources.StringRes.main__home__personal));
        }

        @Override
        public void showThen(View view, Runnable then) {
            showThenAnimated(view, false, then);
        }

        /** Lays the view over the tabs (once) and shows it, fading in when animated, then runs then. */
        @Override
        public void showThenAnimated(View view, boolean animated, Runnable then) {
            // A view is added to the overlay only once; adding a view that already has a parent
            // would throw.
            if (view.getParent() == null) {
                overlay.addView(view);
            }
            showView(view);
            if (animated) {
                AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(DisplayUtils.getAnimDuration(0));
                view.startAnimation(fadeIn);
            }
            // then runs at once, not when the fade ends.
            if (then != null) {
                then.run();
            }
        }

        @Override
        public void hideView(View view) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void showView(View view) {
            view.setVisibility(View.VISIBLE);
        }

        /** The gesture hears the touches on the home before its tabs do. */
        @Override
        public void handleCloudEvent(GestureHandler gestureListener) {
            gestures.addDetector(gestureListener);
        }

        @Override
        public void setSyncState(boolean loading, String account) {
            // Only the loading flag is kept; the account is not used.
            syncing = loading;
        }

        public boolean isSyncing() {
            return syncing;
        }

        @Override
        public void hideGuide() {
            // Stays hidden until refreshState runs while the home is resumed, or until
            // clearGuideState resets it.
            guideHidden = true;
        }

        @Override
        public boolean isUpgradeDismissed() {
            return upgradeDismissed;
        }

        /** The guide shows again unless it was hidden while the home was away. */
        @Override
        public void refreshState() {
            // While the home is paused, a hidden guide stays hidden.
            if (resumed) {
                guideHidden = false;
            }
        }

        @Override
        public void onResumeCheck() {
            resumed = true;
        }

        @Override
        public void onPauseCheck() {
            resumed = false;
        }

        @Override
        public void clearGuideState() {
            // resumed is left alone, since it follows the home's own pause and resume.
            syncing = false;
            upgradeDismissed = false;
            guideHidden = false;
        }
    }

    public MainController(ManagedActivity activity, ViewGroup pageHost) {
        super(activity);
        this.activity = activity;
        // A page host of the controller's own, over the same activity.
        host = new PageHost(activity);
        // the pages made here (the shelf tab's header) find the frame while the activity has not registered it yet
        host.registerFeature(this);
        root = new BasePopup(host);
        pages = new HorizontalSlideController(host);
        // The page stack lives inside the popup layer, whose view holds the stack's view at full
        // size.
        root.addSubController(pages);
        ((ViewGroup) root.getContentView()).addView(pages.getContentView(),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.activate(pages);
        home = new HomePage(host);
        // The home is the first page pushed, so it is the root of the stack.
        pages.pushPage(home);
        pageHost.addView(root.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The root is attached only once the home is on the stack and the root's view is in the
        // activity's layout.
        host.attachPage(root);
        deepLinks = new UriDispatcher(host);
    }

    public PageHost getPageHost() {
        return host;
    }

    public HomePage getHome() {
        return home;
    }

    /** Back goes to the popups, then to the pages; false when none of them uses it. */
    public boolean onBack() {
        return root.requestBack();
    }

    public void onActivityResumed() {
        host.dispatchActivityResumed(root);
    }

    public void onConfigurationChanged(Configuration conf) {
        host.dispatchConfigurationChanged(root, conf);
    }

    @Override
    public void pushPage(BasePage page) {
        pages.pushPage(page);
    }

    @Override
    public void pushPageSmoothly(BasePage page, Runnable onDone) {
        pages.pushPageSmoothly(page, onDone);
    }

    @Override
    public void showPopup(BasePage popup) {
        root.showPopup(popup);
    }

    @Override
    public void showPopupSmoothly(BasePage popup, Runnable onDone) {
        // onDone runs right after the fade starts, not when it ends.
        root.showPopup(popup);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(DisplayUtils.getAnimDuration(0));
        popup.getContentView().startAnimation(fadeIn);
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    public void navigate(String uri, Object args, boolean smoothly, final Runnable onDone) {
        // A link of the app's own (not a web address) goes to the page of its deep-link handler.
        Uri link = Uri.parse(uri);
        // Web addresses skip the deep links; any other link, one without a scheme included, is
        // tried there first, and dispatch returning false falls through to a web page.
        if (!"http".equals(link.getScheme()) && !"https".equals(link.getScheme())
                && deepLinks.dispatch(link, smoothly, () -> {
                    if (onDone != null) {
                        onDone.run();
                    }
                })) {
            return;
        }
        WebPage page = WebPage.create(host);
        page.loadUrl(uri);
        if (smoothly) {
            // A smooth push hands onDone to the stack; a plain push is done at once, so onDone
            // runs here.
            pages.pushPageSmoothly(page, onDone);
        } else {
            pages.pushPage(page);
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /** The store's search bar asks: the search page, searching at once for words given. */
    @Override
    public void search(String words, String hint, String source) {
        SearchHost page = new SearchHost(host, hint);
        pages.pushPage(page);
        // words must not be null; empty words open the page without a search.
        if (!words.isEmpty()) {
            page.setHitWord(words);
        }
    }

    /** The daily sign-in: after the account check (a guest is offered the ways to sign in), its page is pushed and handed on. */
    @Override
    public void showSignInPanel(final app.pdf.core.callback.ResultCallback<BasePage> onDone) {
        app.login.core.AccountManager.getInstance().queryAccount(new app.login.core.AccountManagerListener() {
            @Override
            public void onQueryAccountOk(app.login.core.Account2 account) {
                BasePage page = new app.bookshelf.explorer.SignInStatusController(host);
                // The page is handed on right after its push starts, not after it settles.
                pushPageSmoothly(page, null);
                if (onDone != null) {
                    onDone.run(page);
                }
            }

            @Override
            public void onQueryAccountError(app.login.core.Account2 account, String reason) {
                // When the account check fails, no page is pushed and the callback gets null.
                if (onDone != null) {
                    onDone.run(null);
                }
            }
        });
    }

    /** The book becomes the activity's content, as a link to it would make it. */
    @Override
    public void openBook(BookItem book) {
        if (book instanceof app.book.model.CloudChapterBook) { // an audio book plays in its player page
            showPopupSmoothly(app.audio.menu.AudioPlayerPage.open(host, (app.book.model.CloudChapterBook) book), null);
            return;
        }
        // Any other book replaces the main screen as the activity's content.
        ContentController controller = BookDocument.create(activity, book);
        activity.setContentController(controller);
    }

    @Override
    public Theme getTheme() {
        Resources res = activity.getResources();
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        // Where there is no status_bar_height resource, the identifier is 0 and the height counts
        // as 0.
        int statusBar = statusBarId == 0 ? 0 : res.getDimensionPixelSize(statusBarId);
        int side = DisplayUtils.dp(activity, 15);
        // For example, a 63 px status bar and dp(activity, 44) of 132 give 63 and 195, then the
        // side margin twice.
        return new Theme(statusBar, statusBar + DisplayUtils.dp(activity, 44), side, side, 0);
    }
}
