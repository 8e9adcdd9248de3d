/*
 * Receives the part index ReadingOverlayView reports on zoom, or -1 on reset.
 */
package app.reader.core.ui.reading;

public interface OverlayStepListener {
    void onStep(int step);
}
