package app.reader.core.ui.reading;

/**
 * Counts swipe steps and their summed distance between resets: the reading view's ad pacing
 * ({@link AdLoader}), an ad may load once the reader has gone far enough since the last one.
 */
class BookReaderView$SwipeTracker implements AdLoader {
    private int count;
    private int distance;

    BookReaderView$SwipeTracker() {
    }

    @Override
    public void onAdShown() {
        this.distance = 0;
        this.count = 0;
    }

    @Override
    public void setPage(int n) {
        this.distance += n;
        this.count++;
    }

    @Override
    public boolean canLoad() {
        // Needs at least 1200 in total over three or more steps; two long steps are not enough.
        return this.distance >= 1200 && this.count > 2;
    }
}
