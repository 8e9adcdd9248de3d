package app.reader.core.ui.reading;

import framework.page.PageHost;

/**
 * The pages view of flowing text: one page at a time, turned by taps.
 */
public class DefaultPageViewport extends PageViewport {
    /**
     * Adds nothing to PageViewport: the pages view of flowing text takes all its paging and layout
     * from the base class.
     */
    public DefaultPageViewport(PageHost host, BookReaderView reader) {
        super(host, reader);
    }
}
