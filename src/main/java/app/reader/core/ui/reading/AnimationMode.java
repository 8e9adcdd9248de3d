package app.reader.core.ui.reading;

/**
 * How a slide show moves from page to page: the reader's gesture state while it plays.
 */
public enum AnimationMode implements GestureState {
    /**
     * The reader's gesture state while a slide show plays.
     */
    NONE,
    SIMPLE
}
