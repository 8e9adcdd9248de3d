/*
 * Table-of-contents node, built either from a native TOC point, recursing into its children, or
 * from a plain TocEntry with no children. Each node keeps a title, a chapter/paragraph/atom
 * anchor, an optional portion id, a depth and two integers supplied by its parent. getRange
 * resolves the anchor or portion to a page span through the EpubDocument and caches it.
 * getDestination uses that span's start only for portion-based nodes.
 */
package app.document.view.spread;

import android.text.TextUtils;

import com.duokan.kernel.epublib.DKETocPointWrapper;
import com.duokan.kernel.epublib.DKFlowPosition;

import app.pdf.layout.page.Anchor;
import app.document.view.layout.page.DocumentItem;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageSpan;

public class NativeTocNode extends OutlineNode {
    private final EpubDocument reader;
    private final int firstPage;
    private final int lastPage;
    private final NativeTocNode[] children;
    private final String title;
    private final FlowPosition position;
    private final String portionId;
    private final int depth;
    private PageSpan cachedPage = null;
    private final boolean valid;

    protected NativeTocNode(EpubDocument reader, int firstPage, int lastPage, DKETocPointWrapper wrapper) {
        assert wrapper != null;
        this.reader = reader;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.children = new NativeTocNode[(int) wrapper.GetChildCount()];
        // children are numbered right after this node and after each other's subtrees
        int nextIndex = this.lastPage + 1;
        for (int i = 0; i < this.children.length; ++i) {
            DKETocPointWrapper childWrapper = new DKETocPointWrapper(wrapper.GetChildByIndex(i));
            this.children[i] = new NativeTocNode(this.reader, firstPage, nextIndex, childWrapper);
            // Every child receives this node's firstPage unchanged. Example: with lastPage 3,
            // child 0 gets 4; if it has 2 descendants, child 1 gets 4 + 2 + 1 = 7.
            nextIndex += this.children[i].getDescendantCount() + 1;
        }

        DKFlowPosition destPosition = new DKFlowPosition();
        wrapper.GetDestPosition(destPosition);
        this.title = wrapper.GetTitle();
        this.position = MarketUrls.createAnchor(destPosition.chapterIndex, destPosition.paraIndex, destPosition.atomIndex);
        this.portionId = wrapper.getDestPortionId();
        // Stored one below the native depth; the TocEntry constructor uses 0.
        this.depth = wrapper.GetDepth() - 1;
        this.valid = wrapper.IsContentValid();
    }

    protected NativeTocNode(EpubDocument reader, int firstPage, int lastPage, TocEntry entry) {
        assert entry != null;
        this.reader = reader;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.children = new NativeTocNode[0];
        this.title = entry.mTitle;
        // A TocEntry node points at paragraph 0, atom 0 of its chapter, has no portion id and is
        // always valid.
        this.position = MarketUrls.createAnchor(entry.mChapterIndex, 0L, 0L);
        this.portionId = "";
        this.depth = 0;
        this.valid = true;
    }

    @Override
    public int getIndex() {
        return this.lastPage;
    }

    @Override
    public int getOrdinal() {
        return this.firstPage;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public Anchor getDestination() {
        if (TextUtils.isEmpty(this.portionId)) {
            return this.position;
        } else {
            PageSpan range = this.getRange();
            // With a portion id, the span's start is used only when the document contains the span
            // and it is unbounded; otherwise the stored anchor is returned.
            return !this.reader.containsItem((DocumentItem) range) ? this.position :
                    (!range.isUnbounded() ? this.position : range.getStart());
        }
    }

    @Override
    public PageSpan getRange() {
        // A cached span is reused only while isStart holds. Otherwise it is rebuilt from the
        // portion id if there is one, else from the anchor.
        if (cachedPage == null || !cachedPage.isStart()) {
            cachedPage = TextUtils.isEmpty(portionId)
                    ? reader.createLocation(position)
                    : reader.createPortionLocation(position.getChapterIndex(), portionId);
        }

        return cachedPage;
    }

    @Override
    public int getPageIndex() {
        return this.depth;
    }

    @Override
    public int getChildCount() {
        return this.children.length;
    }

    @Override
    public OutlineNode[] getChildren() {
        return this.children;
    }

    @Override
    public boolean isOpen() {
        return this.valid;
    }

    public long getChapterIndex() {
        return this.position.getChapterIndex();
    }

    protected String getPortionId() {
        return this.portionId;
    }
}
