package app.pdf.layout.page;

import com.duokan.kernel.pdflib.DkpBook;
import com.duokan.kernel.pdflib.DkpOutlineItem;

/**
 * An outline entry of a PDF document as the engine gives it: a title and the page it leads to.
 * Entries are numbered depth first from 0; the engine knows the children of an entry by that
 * number plus one (0 asks for the top entries). Children are read when first asked for.
 */
class PdfOutlineNode extends OutlineNode {

    private final PdfContainer.Document document;
    private final int depth;
    private final int index;
    private final int ordinal;
    private final DkpBook book;
    private final DkpOutlineItem item;
    private OutlineNode[] children = null;

    PdfOutlineNode(PdfContainer.Document document, int depth, int index, int ordinal, DkpBook book, DkpOutlineItem item) {
        this.document = document;
        this.depth = depth;
        this.index = index;
        this.ordinal = ordinal;
        this.book = book;
        this.item = item;
    }

    @Override
    public PageLink getRange() {
        return document.linkAt(getDestination());
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public BookItem getDestination() {
        // The destination is the start of the page: paragraph 0, atom 0.
        return PdfContainer.Document.newPosition(getPageIndex(), 0L, 0L);
    }

    @Override
    public String getTitle() {
        return item.mTitle;
    }

    @Override
    public boolean isOpen() {
        // Entries are always shown open.
        return true;
    }

    /** The page from 0; the engine counts pages from 1. */
    @Override
    public int getPageIndex() {
        // Engine page 1 becomes page 0. A page number of 0 or less also gives 0, so the entry then
        // leads to the first page.
        return (int) Math.max(0L, item.mPageNum - 1L);
    }

    @Override
    public int getChildCount() {
        return getChildren().length;
    }

    @Override
    public OutlineNode[] getChildren() {
        if (null == children) {
            // The engine names the parent by its number plus one.
            DkpOutlineItem[] items = book.getChildOutlineItems(ordinal + 1);
            OutlineNode[] nodes = new OutlineNode[items.length];
            // The first child is numbered right after its parent. Each later child skips the whole
            // subtree of the one before: with parent 3, child 4 has 2 descendants, so the next
            // child is 7.
            int next = ordinal + 1;
            for (int i = 0; i < nodes.length; ++i) {
                nodes[i] = new PdfOutlineNode(document, depth + 1, i, next, book, items[i]);
                next += nodes[i].getDescendantCount() + 1;
            }
            // Kept after the first read, so the engine is asked once per entry; an entry with no
            // children keeps an empty array.
            children = nodes;
        }
        return children;
    }
}
