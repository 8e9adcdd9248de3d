package app.reader.core.ui.reading;

/**
 * A page of a reading view with its bounds.
 */
public interface Page {
}
