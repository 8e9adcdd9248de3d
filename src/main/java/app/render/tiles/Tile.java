/*
 * Presents one chapter as a leaf of the outline: it keeps the depth, ordinal and index it was
 * given, titles itself with the chapter range's label, and leads to the chapter's first point,
 * which the scheduler turns into a link.
 */
package app.render.tiles;

import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.PageLink;

/**
 * A chapter of a document of picture pages as a node of its outline; it leads to the chapter's
 * first page.
 */
public class Tile extends OutlineNode {

    private final TilePageScheduler scheduler;
    private final int depth;
    private final int ordinal;
    private final int index;
    private final PageRange range;

    public Tile(TilePageScheduler scheduler, int depth, int ordinal, int index, PageRange range) {
        this.scheduler = scheduler;
        this.depth = depth;
        this.ordinal = ordinal;
        this.index = index;
        this.range = range;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public PageLink getRange() {
        return scheduler.linkAt(getDestination());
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
    public Anchor getDestination() {
        // The chapter's first point: page 0, third index 0 of the chapter at this index.
        return TilePageScheduler.createPosition(index, 0, 0);
    }

    @Override
    public String getTitle() {
        // With no range the title is empty.
        return (range == null) ? "" : range.getLabel();
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public int getPageIndex() {
        return index;
    }

    @Override
    public int getChildCount() {
        // Always a leaf with no children, though it reports itself open.
        return 0;
    }

    @Override
    public OutlineNode[] getChildren() {
        return new OutlineNode[0];
    }
}
