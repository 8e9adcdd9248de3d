package app.render.tiles;

/**
 * A chapter of a document of picture pages: its pages and what identifies its content.
 */
public interface PageRange {

    /** The page at the index, or null while the pages are not at hand. */
    RenderablePage getPage(int index);

    /** A chapter that is not bought shows no pages of its own. */
    boolean isLocked();

    int getPageCount();

    String getChapterId();

    String getCloudId();

    String getSha1();

    /** The scheduler's name for {@link #isLocked()}. */
    default boolean isEmpty() {
        // A locked chapter counts as empty to the scheduler.
        return isLocked();
    }

    /** The scheduler's name for {@link #getSha1()}: the content that a layout is keyed by. */
    default String getValue() {
        return getSha1();
    }

    /** The scheduler's name for {@link #getPageCount()}. */
    default long getLength() {
        // Widened from int, so the value never exceeds Integer.MAX_VALUE.
        return getPageCount();
    }

    /** The scheduler's name for {@link #getChapterId()}. */
    default String getLabel() {
        // The chapter id also serves as the label the outline shows.
        return getChapterId();
    }
}
