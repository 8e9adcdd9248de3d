package app.reader.core.util.task.item;

import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.SessionItem;

/**
 * The session that a store gives each run of its item: it hears the item come into the run
 * (started), change (progress, paused), leave it (done, failed or waiting for another run) and be
 * cancelled ({@link #onFinished}), and has its say on the run's optional steps.
 */
public abstract class ItemHandler implements SessionItem {

    public abstract void onAdded(Item item);

    public abstract void onRemoved(Item item);

    public abstract Outcome createSession(Item item, Item.Step request);

    /**
     * Every step's outcome is left to createSession.
     */
    @Override
    public Outcome evaluate(Item source, Item.Step step) {
        return createSession(source, step);
    }

    @Override
    public void onStarted(Item source) {
        onAdded(source);
    }

    /**
     * A pause reaches subclasses as an update, not as a removal.
     */
    @Override
    public void onPaused(Item source) {
        onUpdated(source);
    }

    @Override
    public void onStopped(Item source) {
        onRemoved(source);
    }

    /**
     * Stop, error and retry all end the item's part in this run, so each reaches subclasses as
     * onRemoved.
     */
    @Override
    public void onError(Item source) {
        onRemoved(source);
    }

    @Override
    public void onRetry(Item source) {
        onRemoved(source);
    }
}
