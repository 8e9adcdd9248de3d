package app.reader.core.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.ui.swipeback.PanelView;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The reading menu over a reader's pages: the format's panel fills it, its top, middle and bottom
 * bars are the panel's own. A tap outside the bars closes it.
 */
public abstract class PageLoader extends BasePage {
    protected final PdfPageView pageView;
    protected final PageViewport pagesView;
    protected final FrameLayout container;
    private final PanelView content;

    protected PageLoader(PageHost host, PdfPageView pageView, PageViewport pagesView) {
        super(host);
        this.pageView = pageView;
        this.pagesView = pagesView;
        container = new FrameLayout(host);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageLoader.this.pageView.hideMenu();
            }
        });
        setContentView(container);
        content = createContent();
        container.addView(content.getContentView(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addSubController(content);
        activate(content);
    }

    /** The format's panel. */
    protected abstract PanelView createContent();

    /** The bar at the top: the book's title and the way back. */
    protected abstract View topView();

    protected abstract View middleView();

    /** The bar at the bottom: progress and the settings. */
    protected abstract View bottomView();

    public PanelView getPanel() {
        return content;
    }

    /** The reader shows a page while the menu is up (and as the menu comes up). */
    public void onPageEvent(app.reader.ui.widget.FlipListener.PageEvent event) {
    }

    /** Runs a menu item's action once the menu is closed. */
    protected void runMenuAction(Runnable action) {
        pageView.hideMenu();
        action.run();
    }
}
