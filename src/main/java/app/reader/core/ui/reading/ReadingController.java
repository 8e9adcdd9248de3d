package app.reader.core.ui.reading;

/**
 * Drives a reading view through its book.
 */
public interface ReadingController {
}
