package app.reader.core.ui.reading;

/**
 * Told when the reader closes an ad card in the reading view.
 */
public interface AdViewListener {
    /** Also named {@link #onDetached} (the shelf's ad slot): each name's default calls the other. */
    default void onClosed() {
        onDetached();
    }

    /**
     * An implementation overrides at least one of the two, or each call goes on calling the other.
     */
    default void onDetached() {
        onClosed();
    }
}
