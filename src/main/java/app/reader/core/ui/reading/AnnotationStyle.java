package app.reader.core.ui.reading;

/**
 * How the reader shows a note on the page: a bubble beside its text or a paper tape over it.
 */
public enum AnnotationStyle {
    BUBBLE,
    PAPERTAPE
}
