package app.reader.core.flow;

/**
 * Hears how a step of a flow ends.
 */
public interface FlowTaskListener {
    /**
     * Each call hands over the task that ended, so one listener may serve several steps.
     */
    void onConfirm(FlowTask task);

    void onCancel(FlowTask task);
}
