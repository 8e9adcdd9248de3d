package app.reader.core.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.reader.res.AppResources;

import app.ui.swipeback.PanelView;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The reading menu over a reader's pages: the format's panel fills it, its top, middle and bottom
 * bars are the panel's own. A tap outside the bars closes it. A menu made with the host alone (the
 * comics') lays out its own bars ({@link #inflateContent}) and shows one panel at a time in their panel
 * slot, the default one first.
 */
public abstract class PageLoader extends BasePage {
    protected final PdfPageView pageView;
    protected final PageViewport pagesView;
    protected final FrameLayout container;
    private final PanelView content;
    /** The reader ({@link #pageView} under the name the comics' menu gives it). */
    protected final PdfPageView readingFeature;
    protected TextView prevChapterButton = null;
    protected TextView nextChapterButton = null;
    /** The book's comments, as the menu counts them. */
    protected int commentCount = 0;
    private BasePage shownPanel = null;

    /**
     * createContent runs inside this constructor, before the subclass's own fields are set. It
     * must return a panel, because its view is added at once.
     */
    protected PageLoader(PageHost host, PdfPageView pageView, PageViewport pagesView) {
        super(host);
        this.pageView = pageView;
        this.pagesView = pagesView;
        readingFeature = pageView;
        container = new FrameLayout(host);
        // Taps on the empty area close the menu. Taps on the bars go to the bars' own views.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageLoader.this.pageView.hideMenu();
            }
        });
        setContentView(container);
        content = createContent();
        // The panel fills the menu and becomes its first active sub-controller.
        container.addView(content.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSubController(content);
        activate(content);
    }

    /** A menu of the reader that the host offers, with bars of its own ({@link #inflateContent}). */
    protected PageLoader(PageHost host) {
        super(host);
        // In this form the reader comes from the host, and pagesView and content stay null. The
        // null content marks this kind of menu.
        pageView = readingFeature = host.queryFeature(PdfPageView.class);
        pagesView = null;
        content = null;
        container = new FrameLayout(host);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageView.hideMenu();
            }
        });
        setContentView(container);
        // inflateContent also runs inside the constructor, before subclass fields are set.
        container.addView(inflateContent(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // findViewById gives null if the layout has no such button, so both buttons may be null.
        prevChapterButton = (TextView) findViewById(AppResources.IdRes.reading__reading_menu_view__prev_chapter);
        nextChapterButton = (TextView) findViewById(AppResources.IdRes.reading__reading_menu_view__next_chapter);
    }

    /** The format's panel. */
    protected PanelView createContent() {
        return null;
    }

    /** The bar at the top: the book's title and the way back. */
    protected View topView() {
        return null;
    }

    protected View middleView() {
        return null;
    }

    /** The bar at the bottom: progress and the settings. */
    protected View bottomView() {
        return null;
    }

    /** The bars of a menu made with the host alone. */
    protected View inflateContent() {
        return null;
    }

    protected View inflate(int layoutId, ViewGroup root) {
        return LayoutInflater.from(getContext()).inflate(layoutId, root);
    }

    /** The panel shown first in the panel slot. */
    protected void showDefaultPanel() {
    }

    /** Brings the bars up to the reader's state. */
    protected void refreshState() {
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // Only the host-only menu refreshes its bars here. It shows the default panel on first
        // activation only, so coming back keeps the panel the user chose.
        if (content == null) {
            refreshState();
            if (firstTime) {
                showDefaultPanel();
            }
        }
    }

    /** Shows a panel in the panel slot; the one shown before goes. */
    protected void showPanel(BasePage panel) {
        // The layout from inflateContent must contain this slot.
        ViewGroup slot = (ViewGroup) findViewById(AppResources.IdRes.reading__reading_menu_view__panel);
        if (shownPanel != null) {
            // The old panel is taken out as a view and as a sub-controller, so only one panel is
            // ever active in the slot.
            slot.removeView(shownPanel.getContentView());
            removeSubController(shownPanel);
        }
        shownPanel = panel;
        slot.addView(panel.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addSubController(panel);
        activate(panel);
    }

    /** The panel in the panel slot; null while none is. */
    public BasePage getShownPanel() {
        return shownPanel;
    }

    public PanelView getPanel() {
        return content;
    }

    /** The reader shows a page while the menu is up (and as the menu comes up). */
    public void onPageEvent(app.reader.ui.widget.FlipListener.PageEvent event) {
    }

    /** Runs a menu item's action once the menu is closed. */
    protected void runMenuAction(Runnable action) {
        // The menu closes before the action runs, so the action sees the reader without the menu.
        pageView.hideMenu();
        action.run();
    }

    /** {@link #runMenuAction} under the comics menu's name. */
    protected void hideAndRun(Runnable action) {
        runMenuAction(action);
    }
}
