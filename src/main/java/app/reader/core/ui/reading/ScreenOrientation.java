package app.reader.core.ui.reading;

/**
 * The screen orientation that a page view is kept in.
 */
public enum ScreenOrientation {
    /**
     * Two values only; there is no value for following the sensor.
     */
    PORTRAIT,
    LANDSCAPE
}
