/*
 * Keeps one row of the download database in memory and runs its transfer. The constructor reads
 * the row, and fromJson fills status, result and the byte counts in extra. setStatus, setResult,
 * setPath and onItemDone write the state back through save, and the status and result setters also
 * tell the PersistentTaskListener. execute creates a DownloadTask2 through createTask, marks the
 * download RUNNING, and lets the task fill extra while reporting back here as its TaskListener2.
 * Status and result are read and changed under this object's lock, and the listener is called
 * outside it.
 */
package app.download.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.log.Logger;
import app.reader.core.util.Strings;

/**
 * A download kept in the download database: its row (kind, url, name, file, path and its state as
 * JSON), its status and result, and the runs that fetch it. Each change is written back to the row
 * and told to the listener.
 */
public abstract class DownloadFile implements DownloadItem, TaskListener2 {
	protected final Context context;
	protected final SQLiteDatabase db;
	protected final File cacheDir;
	protected PointLong extra = null;
	private final long entryId;
	private final PersistentTaskListener listener;
	private String kind, url, name, fileName, path, data;
	private TaskStatus status = TaskStatus.PENDING;
	private TaskResult result = TaskResult.UNFINISHED;
	private boolean stale = false;
	private DownloadTask2 running = null;

	protected DownloadFile(Context context, long entryId, SQLiteDatabase db,
			PersistentTaskListener listener, File cacheDir) {
		this.context = context;
		this.entryId = entryId;
		this.db = db;
		this.listener = listener;
		this.cacheDir = cacheDir;
		// Looks up the row whose id matches entryId, with table, selection and column names taken
		// from Strings.get. A missing row throws IllegalStateException, so no object exists
		// without its row.
		Cursor cursor = db.query(Strings.get(""), null, Strings.get(""),
				new String[] { entryId + "" }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				throw new IllegalStateException("no download " + entryId);
			}
			kind = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			url = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			name = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			fileName = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			path = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			data = cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")));
			fromJson(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(Strings.get("")))));
		} catch (JSONException e) {
			fromJson(new JSONObject());
		} finally {
			cursor.close();
		}
		// A row still marked RUNNING has no run in this object, since running starts null; execute
		// clears the mark once it starts one.
		stale = status == TaskStatus.RUNNING;
	}

	protected abstract DownloadTask2 createTask(long entryId);

	protected JSONObject toJson(PointLong item) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(Strings.get(""), status.name());
		json.put(Strings.get(""), result.name());
		json.put(Strings.get(""), item.position);
		json.put(Strings.get(""), item.length);
		return json;
	}

	/**
	 * Absent keys give PENDING, UNFINISHED, position 0 and length -1. A status or result name that
	 * is no constant makes valueOf throw IllegalArgumentException, which the constructor does not
	 * catch.
	 */
	protected void fromJson(JSONObject json) {
		if (extra == null) {
			extra = new PointLong();
		}
		status = TaskStatus.valueOf(json.optString(Strings.get(""), TaskStatus.PENDING.name()));
		result = TaskResult.valueOf(json.optString(Strings.get(""), TaskResult.UNFINISHED.name()));
		extra.position = json.optLong(Strings.get(""), 0);
		extra.length = json.optLong(Strings.get(""), -1);
	}

	/**
	 * Writes only this row's state JSON and path. A failure is logged and not thrown, so the
	 * in-memory state can run ahead of the row.
	 */
	private void save() {
		try {
			ContentValues values = new ContentValues();
			values.put(Strings.get(""), toJson(extra).toString());
			values.put(Strings.get(""), path);
			db.update(Strings.get(""), values, Strings.get(""), new String[] { entryId + "" });
		} catch (Exception e) {
			getLogger().log(app.reader.core.log.LogLevel.ERROR, "", "", e);
		}
	}

	public Logger getLogger() {
		return Logger.getInstance();
	}

	public long getId() {
		return entryId;
	}

	public String getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getTitle() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getFileName() {
		return fileName;
	}

	/** What the request carried (the pending item's JSON). */
	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
		save();
	}

	/** Where the transfer writes: the file name as given when absolute, else in the cache folder. */
	public File getFile() {
		File file = new File(fileName);
		// For example, fileName "book.epub" resolves to cacheDir/book.epub, while
		// "/sdcard/book.epub" is kept as it is.
		return file.isAbsolute() ? file : new File(cacheDir, fileName);
	}

	public String getUri() {
		return Uri.fromFile(getFile()).toString();
	}

	@Override
	public String getSourceKey() {
		return kind;
	}

	@Override
	public long getPriority() {
		return entryId;
	}

	@Override
	public long getDownloadedSize() {
		return extra.position;
	}

	@Override
	public long getTotalSize() {
		return extra.length;
	}

	@Override
	public synchronized TaskStatus getStatus() {
		return status;
	}

	@Override
	public synchronized TaskResult getResult() {
		return result;
	}

	/** A download that was running when the app stopped. */
	public boolean isStale() {
		return stale;
	}

	/**
	 * Setting the status it already has does nothing: no save and no listener call. Only PAUSED or
	 * STOPPED cancel the run in flight; the task is taken under the lock and cancelled after the
	 * lock is released.
	 */
	public void setStatus(TaskStatus status) {
		DownloadTask2 running;
		synchronized (this) {
			if (this.status == status) {
				return;
			}
			this.status = status;
			running = (status == TaskStatus.PAUSED || status == TaskStatus.STOPPED) ? this.running : null;
		}
		if (running != null) {
			running.cancel();
		}
		save();
		listener.onStatusChanged(this, status);
	}

	private void setResult(TaskResult result) {
		synchronized (this) {
			if (this.result == result) {
				return;
			}
			this.result = result;
		}
		save();
		listener.onResultChanged(this, result);
	}

	/** Starts over: no result, waiting for a worker. */
	public void restart() {
		// The result is cleared before the status turns PENDING, so execute's guard, which needs
		// UNFINISHED, passes when a worker takes the download.
		setResult(TaskResult.UNFINISHED);
		setStatus(TaskStatus.PENDING);
	}

	/** Stops a run and drops the partial file. */
	public void cleanup() {
		DownloadTask2 running = this.running;
		if (running != null) {
			running.cancel();
		}
		getFile().delete();
	}

	/** Runs the download on the calling worker. */
	public void execute() {
		DownloadTask2 task;
		synchronized (this) {
			// Only an unfinished download with no run in flight that is PENDING or RUNNING goes
			// ahead, and RUNNING lets a stale row be taken up again. A paused or stopped download
			// returns at once.
			if (result != TaskResult.UNFINISHED || running != null
					|| (status != TaskStatus.PENDING && status != TaskStatus.RUNNING)) {
				return;
			}
			task = running = createTask(entryId);
			stale = false;
		}
		setStatus(TaskStatus.RUNNING);
		// The task resumes from extra and updates it, and onItemDone saves those counts when the
		// run ends without a cancel.
		boolean ok = task.run(url, getFile(), extra);
		synchronized (this) {
			running = null;
		}
		// The result is set before STOPPED, so a listener hearing the stop already reads the final
		// result. A cancelled run keeps the status that the canceller set.
		if (!task.isCancelled()) {
			setResult(ok ? TaskResult.SUCCEEDED : TaskResult.FAILED);
			setStatus(TaskStatus.STOPPED);
		}
		listener.onFinished(this, task.isCancelled());
	}

	@Override
	public void onProgress(DownloadTask2 task, long position, long length) {
		// Progress is only forwarded; the counts reach the row at onItemDone or at the next status
		// or result change.
		listener.onProgress(this, position, length);
	}

	@Override
	public void onStateChanged(DownloadTask2 task, DownloadTask2.TaskStateChange state) {
		getLogger().log(app.reader.core.log.LogLevel.INFO, "", "", name, state);
	}

	@Override
	public void onItemDone(DownloadTask2 task, PointLong item, boolean isSuccess) {
		save();
	}
}
