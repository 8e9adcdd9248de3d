package app.reader.core.ui.reading;

/**
 * Counts swipe steps and their summed distance between resets.
 */
class BookReaderView$SwipeTracker implements AdLoader {
    private int count;
    private int distance;

    BookReaderView$SwipeTracker() {
    }

    @Override
    public void reset() {
        this.distance = 0;
        this.count = 0;
    }

    @Override
    public void add(int n) {
        this.distance += n;
        this.count++;
    }

    @Override
    public boolean isThresholdMet() {
        // Needs at least 1200 in total over three or more steps; two long steps are not enough.
        return this.distance >= 1200 && this.count > 2;
    }
}
