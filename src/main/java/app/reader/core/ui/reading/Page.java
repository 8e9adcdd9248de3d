package app.reader.core.ui.reading;

import app.pdf.layout.page.PageHandle;

/**
 * A page of a reading view with its bounds.
 */
public interface Page {
    /** The drawable that shows the page. */
    PageHandle getHandle();

    /** Whether the page takes touches now (it is laid out and shown). */
    boolean isEnabled();

    /** What the page shows: its drawable, or an item of its own (a {@link CustomViewProvider}). */
    default Object getContent() {
        // By default the page's drawable is its content; pages that carry an item of their own
        // override this.
        return getHandle();
    }

    /** The view that shows the page; null where it has none of its own. */
    default android.view.View getView() {
        return null;
    }

    /** The page's model: its drawable (its settings, its selection). */
    default PageHandle getModel() {
        return getHandle();
    }

    /** Where the page starts; null while it has no span. */
    default app.pdf.layout.page.Anchor getAnchor() {
        // Null while the page has no span, so callers must check before using the anchor.
        app.pdf.layout.page.PageSpan span = getSpan();
        return span == null ? null : span.getStart();
    }

    /** The span of the book that the page shows, null while it has none. */
    default app.pdf.layout.page.PageSpan getSpan() {
        PageHandle handle = getHandle();
        // A page without a drawable has no span; this is not an error.
        return handle == null ? null : handle.getSelection();
    }
}
