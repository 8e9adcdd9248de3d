package app.render.tiles;

/**
 * The chapters of a document of picture pages, as its source lists them.
 */
public interface LoadCallback {

    /**
     * The number of chapters; valid indexes for getRange run from 0 to one below this.
     */
    int getSize();

    /** The chapter at the index, or null outside the list. */
    PageRange getRange(int index);

    /**
     * How this list differs from an older one: 0 the same, 1 the same chapters with other states
     * (the pages laid out so far still hold), 2 other chapters.
     */
    int compareLayout(LoadCallback older);
}
