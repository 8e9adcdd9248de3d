package app.download.task;

/**
 * A download as its listeners see it: where it is (pending, running, paused, stopped), how it ended,
 * which store it belongs to and how it ranks among the others.
 */
public interface DownloadItem {
	enum TaskStatus {
		PENDING, RUNNING, PAUSED, STOPPED
	}

	enum TaskResult {
		UNFINISHED, SUCCEEDED, FAILED
	}

	TaskStatus getStatus();

	TaskResult getResult();

	String getSourceKey();

	long getPriority();

	long getDownloadedSize();

	long getTotalSize();
}
