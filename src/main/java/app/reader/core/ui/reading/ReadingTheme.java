package app.reader.core.ui.reading;

/**
 * The colour theme that pages are drawn in.
 */
public enum ReadingTheme {
    /**
     * The order matters: ReadingPrefs indexes its colour and tile tables by ordinal.
     */
    THEME1,
    THEME2,
    THEME3,
    THEME4,
    THEME5,
    THEME6,
    THEME7,
    THEME8,
    THEME9,
    THEME10,
    THEME11,
    THEME12,
    THEME13,
    THEME14,
    THEME15,
    THEME16,
    THEME17,
    THEME18,
    CUSTOM
}
