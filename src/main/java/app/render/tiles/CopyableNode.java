package app.render.tiles;

import app.pdf.layout.page.LayoutInfo;

/**
 * How the pages of a document of picture pages are shown; its copies keep the kind, so a copy can
 * be handed back to the scheduler.
 */
public class CopyableNode extends LayoutInfo {

    public CopyableNode() {
    }

    public CopyableNode(LayoutInfo other) {
        super(other);
    }

    /**
     * The covariant return type lets callers keep a CopyableNode without a cast.
     */
    @Override
    public CopyableNode copy() {
        return new CopyableNode(this);
    }
}
