package framework.page;

/**
 * Where the screen brightness comes from while reading: the system's setting, or the reader's own.
 */
public enum BrightnessMode {
    /**
     * SYSTEM follows the system's brightness setting; MANUAL keeps the reader's own level.
     */
    SYSTEM,
    MANUAL
}
