package app.render.tiles;

import app.pdf.layout.page.OutlineNode;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.Position;

/**
 * The outline of a document of picture pages: a flat list of its chapters.
 */
public abstract class AbstractTileSet extends OutlineTree {

    /** The chapter's node at the index, or null outside the list. */
    public abstract OutlineNode getTile(long index);

    /** The chapter's node that holds the position. */
    @Override
    public abstract OutlineNode findNodeAt(Position position);

    /**
     * The node after a position is taken to be the one that holds it.
     */
    @Override
    public OutlineNode findNodeAfter(Position position) {
        return findNodeAt(position);
    }
}
