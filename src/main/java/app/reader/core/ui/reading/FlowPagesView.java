package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

import app.book.model.CommentNote;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.Range;

/**
 * The pages of a reader as it lays them out: the page view that draws the page shown. While the
 * curl view turns a page over it, it is inactive (hidden under the curl, which draws the pages)
 * and, in curl mode, not interactive (the curl takes the drags).
 */
public class FlowPagesView extends FrameLayout {
    private PageView pageView;
    private PageHandle page = null;
    private boolean active = true;

    private class ShownPageView extends PageView {
        ShownPageView(Context context) {
            super(context);
        }

        @Override
        public PageHandle getPageDrawable() {
            return page;
        }

        @Override
        public boolean isReady() {
            return page != null && page.isReady();
        }

        @Override
        public List<CommentNote> getAnnotations() {
            return Collections.emptyList();
        }

        @Override
        public List<Range> getRanges() {
            return Collections.emptyList();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (page != null) {
                page.setBounds(0, 0, getWidth(), getHeight());
                page.draw(canvas);
            }
        }
    }

    public FlowPagesView(Context context) {
        super(context);
        pageView = new ShownPageView(context);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PageHandle getShownPage() {
        return page;
    }

    public void showPage(PageHandle page) {
        if (pageView instanceof ShownPageView) {
            // The reader registers after its pages view: the page view over its document comes with its first page.
            PdfPageView reader = framework.page.FeatureHost.of(getContext()).queryFeature(PdfPageView.class);
            // The swap happens at most once: after it, pageView is no longer a ShownPageView.
            // Until the reader is registered, the plain view keeps drawing the page itself.
            if (reader != null) {
                PageView shown = new GiftPageView(getContext(), reader);
                // Carries the visibility and enabled state over, so setFlowActive and
                // setFlowInteractive calls made before the swap still hold.
                shown.setVisibility(pageView.getVisibility());
                shown.setEnabled(pageView.isEnabled());
                removeView(pageView);
                pageView = shown;
                addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
        }
        // The custom view is recycled only on a real change of page. Showing the same page again
        // keeps it.
        if (page != this.page) {
            pageView.recycleCustomView();
        }
        this.page = page;
        // A ShownPageView reads the page field itself, so a redraw is enough. The other view needs
        // the page handed over.
        if (pageView instanceof ShownPageView) {
            pageView.invalidate();
        } else {
            // A null page is passed as null, not as a wrapper around nothing.
            pageView.setPage(page == null ? null : new Page() {
                @Override
                public PageHandle getHandle() {
                    return page;
                }

                @Override
                public boolean isEnabled() {
                    // The page counts as enabled only once its handle is ready.
                    return page.isReady();
                }
            });
        }
    }

    /** The views of the pages laid out (here, the one shown). */
    public View[] getPageViews() {
        return new View[] { pageView };
    }

    /** The pages it holds: the page shown, or none. */
    public int getPageCount() {
        return page == null ? 0 : 1;
    }

    /** The view of the page shown. */
    public View getCurrentPagePresenter() {
        return pageView;
    }

    public boolean isFlowActive() {
        return active;
    }

    /** Shows the pages (true) or hides them under the curl view while it turns one. */
    public void setFlowActive(boolean active) {
        this.active = active;
        // INVISIBLE rather than GONE keeps the view laid out, so its size stays valid for
        // drawPageBitmap under the curl.
        pageView.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    /** Whether the page view takes touches of its own. */
    public void setFlowInteractive(boolean interactive) {
        pageView.setEnabled(interactive);
    }

    /** A picture of the page shown at the view's size; null before it is laid out. */
    public Bitmap drawPageBitmap() {
        if (pageView.getWidth() <= 0 || pageView.getHeight() <= 0) {
            return null;
        }
        // RGB_565 has no alpha and uses 2 bytes a pixel: a 1080×1920 page takes about 4 MB.
        Bitmap bitmap = Bitmap.createBitmap(pageView.getWidth(), pageView.getHeight(), Bitmap.Config.RGB_565);
        pageView.draw(new Canvas(bitmap));
        return bitmap;
    }
}
