/*
 * Represents one flat outline entry with fixed index, ordinal, title and anchor, which reports no
 * children, stays open and asks the book model for its page span only when that span is first
 * needed.
 */
package app.pdf.render.pagepair;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageSpan;

public class ChapterNode extends OutlineNode {
    protected ChapterNode(BookProgressModel factory, int idx, int cnt,
                          String l, Anchor a) {
        this.factory = factory;
        this.index = idx;
        this.count = cnt;
        this.title = l;
        this.ref = a;
    }

    @Override
    public int getOrdinal() { return this.count; }

    @Override
    public int getIndex() { return this.index; }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public Anchor getDestination() { return this.ref; }

    @Override
    public PageSpan getRange() {
        // The span is fetched again whenever none is held yet or the held one reports isStart()
        // false; a pending LayoutRange does that once its owner is no longer active, so a stale
        // range from an inactive owner is replaced on the next call.
        if (this.cached == null || !this.cached.isStart()) {
            this.cached = this.factory.streamAt(this.ref);
        }
        return this.cached;
    }

    @Override
    public int getPageIndex() { return 0; }

    @Override
    public int getChildCount() { return 0; }

    @Override
    public OutlineNode[] getChildren() { return new ChapterNode[]{}; }

    @Override
    public boolean isOpen() {
        return true;
    }

    private final BookProgressModel factory;
    private final int index;
    private final int count;
    private final String title;
    private final Anchor ref;
    private PageSpan cached = null;
}
