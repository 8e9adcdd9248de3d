package app.reader.main.book.model;

/**
 * What a shelf book holds: its whole content, or a trial's part of it.
 */
public enum BookContentMode {
    /**
     * The book holds its whole content, not a trial's part.
     */
    CONTENT,
    TRIAL
}
