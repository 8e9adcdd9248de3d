package app.pdf.reader.layout.page.flow;

import app.pdf.layout.page.BookItem;
import app.pdf.layout.page.DownloadServiceApi;
import app.pdf.layout.page.PageSpan;

/**
 * A page of a PDF document's layout, named by an anchor point (chapter from 0, paragraph, atom)
 * and a number of pages to move from it, or by another page and an offset. Where it starts and
 * ends is known once its layout task has laid it out.
 */
public class PageRange extends PageSpan {

    private final DownloadServiceApi task;
    public final long chapterIndex;
    public final long paraIndex;
    public final long atomIndex;
    /** The anchor is a page start, not a point somewhere within a page. */
    public final boolean exact;
    public final long pageOffset;
    /** The page this one was counted from, or null. */
    public final PageRange base;
    private volatile BookItem start = null;
    private volatile BookItem end = null;

    public PageRange(DownloadServiceApi task, long chapterIndex, long paraIndex, long atomIndex, boolean exact, long pageOffset) {
        this.task = task;
        this.chapterIndex = chapterIndex;
        this.paraIndex = paraIndex;
        this.atomIndex = atomIndex;
        this.exact = exact;
        this.pageOffset = pageOffset;
        // Counted from the anchor alone.
        this.base = null;
    }

    public PageRange(DownloadServiceApi task, PageRange base, long offset) {
        this.task = task;
        this.chapterIndex = base.chapterIndex;
        this.paraIndex = base.paraIndex;
        this.atomIndex = base.atomIndex;
        this.exact = base.exact;
        // Offsets add up and the anchor is shared: a page 2 past one that is 3 past its anchor is
        // 5 past that anchor.
        this.pageOffset = base.pageOffset + offset;
        this.base = base;
    }

    public DownloadServiceApi getTask() {
        return task;
    }

    public boolean needsRange() {
        return null == start;
    }

    public void setRange(BookItem start, BookItem end) {
        // The end is written before the start. isReady checks the start, so a reader that sees the
        // start also sees the end, both being volatile.
        this.end = end;
        this.start = start;
    }

    @Override
    public boolean isReady() {
        return null != start;
    }

    /** The page drawables' name for {@link #isStart()}: the page belongs to a layout. */
    public boolean isValid() {
        return isStart();
    }

    /** The page drawables' name for {@link #isReady()}: where the page starts and ends is known. */
    public boolean isDefined() {
        return isReady();
    }

    @Override
    public BookItem getStart() {
        return start;
    }

    @Override
    public BookItem getEnd() {
        return end;
    }

    @Override
    public boolean isStart() {
        // A page made without a task belongs to no layout.
        return null != task;
    }

    @Override
    public boolean isAt(long displayPage) {
        // A chapter index from 0 is compared with displayPage as it is given.
        return null != start && start.getChapterIndex() == displayPage;
    }

    @Override
    public boolean isEnd() {
        // Never busy.
        return false;
    }

    @Override
    public boolean isUnbounded() {
        return null != start;
    }
}
