package app.reader.core.ui.reading;

/**
 * The text range that a page offset maps to.
 */
public interface TextSelection {
}
