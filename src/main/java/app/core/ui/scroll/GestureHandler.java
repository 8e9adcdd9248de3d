package app.core.ui.scroll;

/**
 * Handles one kind of touch gesture on a view; each gesture is a subclass.
 */
public abstract class GestureHandler {
}
