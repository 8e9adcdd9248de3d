package app.privacy.reader.common.async.work;

/** Listens to an item's work and decides on its optional steps. */
public interface SessionItem {

    /** What a session says to a step: go on, stop, or nothing. */
    enum Outcome {
        Ignored, Passed, Failed
    }

    /**
     * The answer is what this session says to an optional step. Ignored takes no side.
     */
    Outcome evaluate(Item source, Item.Step step);

    void onStarted(Item source);

    void onPaused(Item source);

    void onUpdated(Item source);

    void onFinished(Item source);

    void onStopped(Item source);

    void onError(Item source);

    void onRetry(Item source);
}
