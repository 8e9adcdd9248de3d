package app.render.tiles;

/**
 * Told when a page asked of a layout job is laid out or was given up.
 */
public interface PageListener {

    void onLoad(SingletonHolder page);

    void onUnload(SingletonHolder page);

    /** The scheduler's name for {@link #onLoad}. */
    default void onDone(SingletonHolder page) {
        onLoad(page);
    }

    /** The scheduler's name for {@link #onUnload}. */
    default void onEnd(SingletonHolder page) {
        onUnload(page);
    }
}
