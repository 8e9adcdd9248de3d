package app.reader.core.ui.reading;

import android.graphics.Rect;
import android.graphics.RectF;

import app.book.model.Note;
import app.core.reader.ui.view.ReaderView;
import app.pdf.layout.page.PageRange;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.Position;
import framework.page.PageHost;

/**
 * The pages view of a book of fixed pages (PDF): one page at a time, fitted to the view's width or
 * shown whole, zoomed by the reader's steps, its margins clipped as the settings say.
 */
public class FixedPageView extends PageViewport {
    private final DocPresenter presenter = new DocPresenter();
    /**
     * A new view fits the page to its width until the settings say otherwise.
     */
    private ReaderView.FitMode scaleType = ReaderView.FitMode.MATCH_WIDTH;
    /**
     * Never null: a null set later is replaced by an empty array.
     */
    private RectF[] contentMargins = new RectF[0];
    private boolean pageFitting = true;

    /** The document that the view shows and its notes; opening none empties the view. */
    public class DocPresenter {
        private PageRange document = null;
        private Note[] annotations = new Note[0];

        public void open(PageRange document, Position position) {
            this.document = document;
            // Navigates only when both a document and a position are given. Opening null just
            // clears the document and stays where the view is.
            if (document != null && position != null) {
                reader.navigateTo(position);
            }
        }

        public PageRange getDocument() {
            return document;
        }

        public void setAnnotations(Note[] annotations) {
            // A null is stored as an empty array, so getAnnotations never returns null.
            this.annotations = annotations == null ? new Note[0] : annotations;
        }

        public Note[] getAnnotations() {
            return annotations;
        }
    }

    public FixedPageView(PageHost host, BookReaderView reader) {
        super(host, reader);
    }

    public DocPresenter getShowingDocPresenter() {
        return presenter;
    }

    public ReaderView.FitMode getPageScaleType() {
        return scaleType;
    }

    public void setPageScaleType(ReaderView.FitMode type) {
        scaleType = type;
        // Invalidated so the pages redraw with the new fit.
        getPagesFrameView().invalidate();
    }

    public void setPageContentMargins(RectF[] margins) {
        contentMargins = margins == null ? new RectF[0] : margins;
        // Invalidated so the pages redraw with the new margins.
        getPagesFrameView().invalidate();
    }

    public RectF[] getPageContentMargins() {
        return contentMargins;
    }

    public float getZoomFactor() {
        return (float) reader.getZoom();
    }

    /** The part of the page shown on the screen, in the page's pixels at the current zoom. */
    public Rect getCurrentPageVisiableRect() {
        Rect view = reader.getViewRect();
        // A zoom of 0 or below is taken as 1, so there is no division by zero. A 1080×1920 view at
        // zoom 2 gives 540×960.
        float zoom = getZoomFactor() <= 0 ? 1 : getZoomFactor();
        return new Rect(0, 0, Math.round(view.width() / zoom), Math.round(view.height() / zoom));
    }

    public void enablePageFitting() {
        pageFitting = true;
    }

    public void disablePageFitting() {
        pageFitting = false;
    }

    public boolean isPageFitting() {
        return pageFitting;
    }

    /** The page shown, for the presenter. */
    PageSpan getShownSpan() {
        return reader.getCurrentPage();
    }
}
