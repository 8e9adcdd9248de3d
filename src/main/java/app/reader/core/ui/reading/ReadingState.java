package app.reader.core.ui.reading;

/**
 * A snapshot of where and how the reader is reading.
 */
public interface ReadingState {
}
