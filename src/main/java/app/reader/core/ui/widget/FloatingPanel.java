package app.reader.core.ui.widget;

/**
 * A panel that floats over the reading view.
 */
public interface FloatingPanel {

    /** Told when the panel is shown or hidden. */
    interface Listener {
    }
}
