package app.render.tiles;

import app.pdf.layout.page.PageSpan;

/**
 * A page of a document of picture pages that knows the point where it starts.
 */
public abstract class LocatedNode extends PageSpan implements Node2 {

    /**
     * In AsyncResult this is null until the job has laid the page out.
     */
    public abstract TriplePosition getStartPoint();

    public abstract TriplePosition getEndPoint();
}
