package app.reader.core.ui.reading;

/**
 * The state of the gesture that a reading view is handling.
 */
public interface GestureState {
}
