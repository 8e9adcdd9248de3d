package app.reader.main.ui.welcome;

/**
 * The user guides: the tips of the reading screen, the gestures that teach them, and the step that
 * brings them all back.
 */
public final class UserGuides {
    private UserGuides() {
    }

    public enum UserGuideStep {
        CREATE_BOOK_CATEGORY,
        DO_BOOK_MARK,
        SHOW_BOOK_NAVIGATION,
        SEEK_READING_BRIGHTNESS,
        READING_SHOW_OPTION,
        READING_FAST_OPERATION,
        READING_SHOW_CARTOON,
        DO_BOOK_MARK_GESTURE_START,
        SHOW_BOOK_NAVIGATION_GESTURE,
        SEEK_READING_BRIGHTNESS_GESTURE,
        READING_FAST_OPERATION_GESTURE,
        READING_SHOW_CARTOON_GESTURE,
        RESTORE_ALL_GUIDES
    }
}
