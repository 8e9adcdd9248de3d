package app.render.tiles;

import java.io.File;

import app.pdf.layout.page.BookContext;
import app.pdf.layout.page.OutlineTree;
import app.pdf.layout.page.PageMap;

/**
 * An opened document of picture pages, counted by its users: its chapters, its outline and its
 * page map.
 */
public abstract class AbstractLayout {

    public abstract File getFile();

    public abstract long getOffset();

    public abstract BookContext getSource();

    public abstract OutlineTree getTree();

    public abstract PageMap getScheduler();

    /** The number of chapters. */
    public abstract int getDepth();

    /**
     * The chapter that holds the page at the given index.
     */
    public abstract PageRange getPageRange(long pageIndex);

    /** The picture of a page that is laid out. */
    public abstract RenderablePage getPageItem(AsyncResult result);

    /**
     * Adds one user of the layout; match each call with exactly one release().
     */
    public abstract void retain();

    /**
     * Removes one user counted by retain().
     */
    public abstract void release();

    /** The page drawables' name for {@link #getPageItem(AsyncResult)}. */
    public RenderablePage getRenderable(AsyncResult result) {
        return getPageItem(result);
    }

    /** The page drawables' name for {@link #getTree()}. */
    public OutlineTree getOutline() {
        return getTree();
    }
}
