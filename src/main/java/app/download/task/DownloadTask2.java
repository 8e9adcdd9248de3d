package app.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * One run of a stored download: fetches its url into the target file and tells its listener how it
 * goes (started, progress, the item done, how it ended). A cancelled run ends without a result.
 */
abstract class DownloadTask2 {
	enum TaskStateChange {
		STARTED, CANCELLED, SUCCEEDED, FAILED
	}

	protected final long entryId;
	protected final Context context;
	protected final SQLiteDatabase db;
	protected final TaskListener2 listener;
	protected final File cacheDir;
	protected volatile boolean cancelled = false;

	DownloadTask2(long entryId, Context context, SQLiteDatabase db, TaskListener2 listener, File cacheDir) {
		this.entryId = entryId;
		this.context = context;
		this.db = db;
		this.listener = listener;
		this.cacheDir = cacheDir;
	}

	protected abstract void transfer(String url, File target, PointLong item) throws IOException;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Runs the transfer; true when the file is complete. */
	public boolean run(String url, File target, PointLong item) {
		listener.onStateChanged(this, TaskStateChange.STARTED);
		boolean ok;
		try {
			transfer(url, target, item);
			// A transfer that returns after a cancel counts as not ok.
			ok = !cancelled;
		} catch (IOException | RuntimeException e) {
			ok = false;
		}
		// The item is reported done only for a run that was not cancelled.
		if (!cancelled) {
			listener.onItemDone(this, item, ok);
		}
		// The last event is always cancelled, succeeded or failed, and cancelled wins over the
		// outcome.
		listener.onStateChanged(this, cancelled ? TaskStateChange.CANCELLED
				: ok ? TaskStateChange.SUCCEEDED : TaskStateChange.FAILED);
		return ok;
	}
}
