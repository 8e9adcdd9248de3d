package app.reader.core.ui.reading;

/**
 * The zoom steps of a book of fixed pages, in percent: a zoom goes to the next step up or down,
 * and stays where it is past the first or the last.
 */
class PageZoomModel {
    /**
     * The steps must stay in ascending order, because both searches rely on it.
     */
    private static final int[] STEPS = {100, 125, 150, 200, 300, 400};

    int getInitialZoom() {
        return STEPS[0];
    }

    int getLastZoom() {
        return STEPS[STEPS.length - 1];
    }

    /** The step above the zoom; the zoom itself at the last step. */
    int getNextZoom(int zoom) {
        // A zoom between steps goes to the next step: 130 gives 150 here and 125 in getPrevZoom. A
        // zoom of 400 or more stays as it is.
        for (int step : STEPS) {
            if (step > zoom) {
                return step;
            }
        }
        return zoom;
    }

    /** The step below the zoom; the zoom itself at the first step. */
    int getPrevZoom(int zoom) {
        // The search runs from the top, so the first smaller step found is the nearest one below.
        for (int i = STEPS.length - 1; i >= 0; i--) {
            if (STEPS[i] < zoom) {
                return STEPS[i];
            }
        }
        return zoom;
    }
}
