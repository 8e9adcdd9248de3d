package app.reader.core.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.reader.core.menu.ui.ReadingMenuView;
import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The reading menu's bars of a book of fixed pages: a header, a toolbar and a footer from the
 * format's layout; a menu item's own panel (view type, clipping) shows in the footer's place.
 */
abstract class ReadingMenuBottomView extends ReadingMenuView {
    protected final PdfPageView readerFeature;
    /**
     * Null until a panel is shown; at most one panel is held at a time.
     */
    private BasePage shownPage = null;

    protected ReadingMenuBottomView(PageHost host) {
        super(host);
        readerFeature = host.queryFeature(PdfPageView.class);
        // createContentView runs inside this constructor, before a subclass's own fields are set,
        // so it must not rely on them.
        setContentView(createContentView());
    }

    /** The menu's layout. */
    protected abstract View createContentView();

    protected View inflate(int layoutId, ViewGroup root) {
        return LayoutInflater.from(getContext()).inflate(layoutId, root);
    }

    public View getHeaderView() {
        return findViewById(AppResources.IdRes.reading__reading_menu_view__header);
    }

    public View getFooterView() {
        return findViewById(AppResources.IdRes.reading__reading_menu_view__footer);
    }

    public View getToolbarView() {
        return findViewById(AppResources.IdRes.reading__reading_menu_view__toolbar);
    }

    /** Closes the menu, then runs the item's action. */
    protected void runMenuAction(Runnable action) {
        // The menu is hidden before the action, so the action always runs with the menu closed.
        readerFeature.hideMenu();
        action.run();
    }

    /** Shows a menu item's panel over the footer; the one shown before goes. */
    protected void showPage(BasePage page) {
        ViewGroup panels = (ViewGroup) findViewById(AppResources.IdRes.reading__reading_menu_view__panel);
        // The previous panel's view and its sub-controller both go, so neither lingers behind the
        // new one.
        if (shownPage != null) {
            panels.removeView(shownPage.getContentView());
            removeSubController(shownPage);
        }
        shownPage = page;
        // The panel takes the full width and its own height.
        panels.addView(page.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addSubController(page);
        // The page is registered as a sub-controller before it is activated.
        activate(page);
    }

    /** The panel of a menu item shown now; null while none is. */
    public BasePage getShownPage() {
        return shownPage;
    }

    /** Brings the items' states up to the reader's. */
    protected void refreshMenuState() {
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // Runs on every activation, not only the first, so the items catch up with changes made
        // while the menu was away.
        refreshMenuState();
    }
}
