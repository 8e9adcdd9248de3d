package app.book.model;

/**
 * Whether a shelf book is a whole book, a serial read chapter by chapter, or a trial part of a book.
 */
public enum BookSerialType {
    /**
     * Reordering these constants changes each one's ordinal() value.
     */
    NORMAL,
    SERIAL,
    TRIAL
}
