package app.reader.util.timer;

/**
 * Hears a {@link RepeatingTimer} go off.
 */
public interface RepeatingTimerListener {
    /**
     * Runs on the main thread. Call schedule again here to keep the timer repeating.
     */
    void onTick(RepeatingTimer timer);
}
