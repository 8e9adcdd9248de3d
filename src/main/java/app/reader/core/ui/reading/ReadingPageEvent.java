package app.reader.core.ui.reading;

import app.pdf.layout.page.PageHandle;
import app.reader.ui.widget.FlipListener;

/** The reader shows a page: its drawable is the event's source. */
public class ReadingPageEvent extends FlipListener.PageEvent {
    /**
     * Fixed at construction.
     */
    private final PageHandle source;

    public ReadingPageEvent(PageHandle source) {
        this.source = source;
    }

    public PageHandle getSource() {
        return source;
    }
}
