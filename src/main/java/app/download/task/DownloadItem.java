package app.download.task;

import org.json.JSONObject;

/**
 * A download as its listeners see it: where it is (pending, running, paused, stopped), how it ended,
 * which store it belongs to and how it ranks among the others. An item gives its status under one of
 * the two names (getStatus or getState); what it does not measure (speed, time) is 0.
 */
public interface DownloadItem {
	enum TaskStatus {
		PENDING, RUNNING, PAUSED, STOPPED
	}

	enum TaskResult {
		UNFINISHED, SUCCEEDED, FAILED
	}

	/**
	 * The two defaults call each other, so an item must override one of them or either call
	 * recurses until StackOverflowError.
	 */
	default TaskStatus getStatus() {
		return getState();
	}

	default TaskStatus getState() {
		return getStatus();
	}

	TaskResult getResult();

	/** The store that the item belongs to: by default its category. */
	default String getSourceKey() {
		return getCategory().name();
	}

	default long getPriority() {
		return 0;
	}

	long getDownloadedSize();

	long getTotalSize();

	String getTitle();

	String getUrl();

	default TransferMode getCategory() {
		return TransferMode.NONE;
	}

	/** Bytes per second. */
	default long getSpeed() {
		return 0;
	}

	default JSONObject getExtra() {
		return null;
	}

	default void setExtra(JSONObject extra) {
		throw new UnsupportedOperationException("no extra on " + getClass().getName());
	}

	default float getPercent() {
		long total = getTotalSize();
		// An unknown (-1) or zero total gives 0; 250 of 1000 gives 25.0.
		return total <= 0 ? 0 : (float) getDownloadedSize() / total * 100;
	}

	default long getElapsedTime() {
		return 0;
	}
}
