package app.reader.core.ui.reading;

/**
 * Told when the reader closes an ad card in the reading view.
 */
public interface AdViewListener {
    void onClosed();
}
