package app.reader.core.ui.reading;

/**
 * The colour theme that pages are drawn in.
 */
public enum ReadingTheme {
    THEME1,
    CUSTOM
}
