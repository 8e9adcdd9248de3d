package app.reader.core.ui.reading;

import app.document.view.spread.PageSource;

/** The reader's say on its hanging ad: whether it may show over the page. */
public interface AdFeature {
    /**
     * Asked for each page before the hanging ad shows over it.
     */
    boolean shouldShow(PageSource page);
}
