package app.render.tiles;

/**
 * A page of a document of picture pages as its pages view sees it: where it starts (its chapter, the
 * page in the chapter) and whether its end is still open (the rest of the chapter not laid out).
 */
public interface Node2 {
    /**
     * Points are ordered by chapter, then page, then third index, as TriplePosition compares them.
     */
    TriplePosition getStartPoint();

    boolean isUnbounded();
}
