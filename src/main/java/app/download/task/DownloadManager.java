/*
 * Process-wide download queue. At construction it rebuilds a task for every stored row and starts
 * workers, at most four at a time. Each worker walks the task list under the manager's lock, takes
 * the next unfinished task that is pending or running, and executes it outside the lock. When a
 * worker reaches the end of the list it unregisters itself and exits. Adding or removing a task
 * sets every worker's started flag, so each one rescans from the head. Task events arrive through
 * PersistentTaskListener and are passed on to registered callbacks, posted to their Looper when
 * one was given.
 */
package app.download.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class DownloadManager extends Binder implements
		PlaybackControl, PersistentTaskListener {
	/**
	 * Holds the instance stored by init; getInstance only casts what was stored, so init is
	 * expected to run first.
	 */
	private static final SingletonHolder holder = new SingletonHolder();

	private final Context context;
	private final File cacheDir;
	private final SQLiteDatabase db;

	/**
	 * Copy-on-write, so event dispatch can iterate while callbacks are added or removed from other
	 * threads without taking the manager lock.
	 */
	private CopyOnWriteArrayList<Pair<TaskCallback, Looper>> listeners = new CopyOnWriteArrayList<Pair<TaskCallback, Looper>>();
	/**
	 * Read and changed under the manager's lock by workers, addTask, removeTask and the query
	 * methods.
	 */
	private LinkedList<DownloadFile> tasks = new LinkedList<DownloadFile>();
	/**
	 * One token per live worker thread; the size of this list is what caps new workers at four.
	 */
	private LinkedList<WorkerState> workers = new LinkedList<WorkerState>();

	/**
	 * Inserts one entry row inside a transaction and returns its row id, or -1 when the insert
	 * fails or throws. The state column starts as the empty JSON object "{}".
	 */
	private long insertRow(String entryClass, String url,
			String label, String source, String referer, String path, String fileName) {
		assert db != null;
		long entryId = -1;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(Strings.get(""), entryClass);
			values.put(Strings.get(""), url);
			values.put(Strings.get(""), label);
			values.put(Strings.get(""), source);
			values.put(Strings.get(""), referer);
			values.put(Strings.get(""), new JSONObject().toString());
			values.put(Strings.get(""), fileName);
			values.put(Strings.get(""), path);
			entryId = db.insert(Strings.get(""), null, values);
			// Only a successful insert commits; otherwise endTransaction rolls the transaction
			// back.
			if (entryId != -1) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {

		} finally {
			db.endTransaction();
		}
		return entryId;
	}

	/**
	 * Wraps an entry id as a CacheEntryTask. A constructor failure is logged and null is returned
	 * to the caller.
	 */
	private DownloadFile createTask(Context context, long entryId,
			SQLiteDatabase db, PersistentTaskListener taskListener) {
		DownloadFile task = null;
		try {
			task = new CacheEntryTask(context, entryId, db, taskListener,
					cacheDir);
		} catch (Exception e) {
			Logger.getInstance().log(
					LogLevel.ERROR,
					Strings.get(""),
					Strings.get(""), e);
		}
		return task;
	}

	public static void init(Context context, File cacheDir) {
		holder.set(new DownloadManager(context, cacheDir));
	}

	public static DownloadManager getInstance() {
		return (DownloadManager) holder.get();
	}

	protected DownloadManager(Context context, File cacheDir) {
		assert context != null;
		this.context = context;
		this.cacheDir = cacheDir;
		DatabaseHelper databaseHelper = new DatabaseHelper(this.context);
		this.db = databaseHelper.getWritableDatabase();
		// Reads one column of every stored row and rebuilds a task for each, in query order,
		// before any worker can see the list.
		Cursor cursor = db.query(Strings.get(""),
				new String[] { Strings.get("") }, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			DownloadFile task = createTask(context,
					cursor.getLong(0), db, this);
			tasks.addLast(task);
		}
		cursor.close();
		// Starts at most one worker here; more start later as tasks finish, go stale or are
		// restarted.
		startWorkerIfNeeded();
	}

	/**
	 * Persists a new entry, builds its task and appends it to the queue. Setting each worker's
	 * started flag makes running workers rescan from the head and reach the new task. This method
	 * starts no worker itself.
	 */
	public DownloadFile addTask(BitmapProvider item) {
		long entryId = insertRow(CacheEntryTask.class.getName(),
				item.url, item.title, item.path, item.referer, item.extra, item.fileName);
		assert entryId != -1;
		DownloadFile task = createTask(context, entryId, this.db, this);
		task.getLogger().log(
				LogLevel.EVENT,
				"",
				Strings.get(""),
				String.format(Strings.getFormat(""),
						task.getName(), task.getUrl(), task.getPath(), task.getFileName()));
		synchronized (this) {
			tasks.addLast(task);
			for (WorkerState ts : workers) {
				ts.started = true;
			}
		}
		return task;
	}

	/**
	 * Only changes the status; workers pass over tasks that are neither PENDING nor RUNNING.
	 */
	public void pauseTask(DownloadFile task) {
		task.setStatus(DownloadItem.TaskStatus.PAUSED);
	}

	public void restartTask(DownloadFile task) {
		// After the restart a worker is started if fewer than four exist, so the task can be
		// picked up.
		task.restart();
		startWorkerIfNeeded();
	}

	public void stopTask(DownloadFile task) {
		task.setStatus(DownloadItem.TaskStatus.STOPPED);
	}

	protected void runWorker(WorkerState token) {
		assert token != null;
		// the iterator is kept between passes and only renewed when the task list changed
		Iterator<DownloadFile> i = null;
		for (;;) {
			DownloadFile task = null;
			synchronized (this) {
				// A new token starts with started set, so the first pass always creates the
				// iterator. Every change to tasks must also set started on all workers, or the
				// saved iterator would throw ConcurrentModificationException on its next use.
				if (token.started) {
					i = tasks.iterator();
					token.started = false;
				}
				for (;;) {
					if (i.hasNext()) {
						task = i.next();
						// A task is eligible only when its result is UNFINISHED and its status is
						// PENDING or RUNNING. For example, a PAUSED task with an UNFINISHED result
						// is skipped until a later rescan finds it pending again.
						if (task.getResult() == DownloadItem.TaskResult.UNFINISHED
								&& (task.getStatus() == DownloadItem.TaskStatus.PENDING || task
										.getStatus() == DownloadItem.TaskStatus.RUNNING)) {
							break;
						}
						task = null;
						continue;
					}
					task = null;
					break;
				}
				// Reaching the end retires this worker. The token is removed under the same lock,
				// so startWorkerIfNeeded sees the freed slot.
				if (task == null) {
					workers.remove(token);
					return;
				}
			}
			// A stale task asks for another worker, so the rest of the queue keeps moving while
			// this thread is busy.
			if (task.isStale()) {
				startWorkerIfNeeded();
			}
			assert task != null;
			// Runs outside the lock so other workers and callers are not blocked for the whole
			// download; the loop then resumes the saved iterator.
			task.execute();
		}
	}

	/**
	 * A null looper means the callback is called directly on the thread that reports the event.
	 */
	public void addCallback(TaskCallback listener, Looper looper) {
		Pair<TaskCallback, Looper> listener_ = new Pair<TaskCallback, Looper>(
				listener, looper);
		listeners.add(listener_);
	}

	/**
	 * Under the manager lock, cleans up the task, drops it from the list and deletes its row
	 * inside one database transaction. It then forces every worker to rescan, since the list
	 * changed.
	 */
	public void removeTask(DownloadFile task) {
		assert task != null;
		synchronized (this) {
			this.db.beginTransaction();
			try {
				task.cleanup();
				tasks.remove(task);
				this.db.delete(Strings.get(""),
						Strings.get(""),
						new String[] { task.getId() + "" });
				this.db.setTransactionSuccessful();
			} finally {
				this.db.endTransaction();
			}

			for (WorkerState ts : workers) {
				ts.started = true;
			}
		}
	}

	/**
	 * Calls each callback. With a looper, a new Handler posts an empty message, and handling it
	 * calls onTaskUpdated on that looper's thread, so delivery is asynchronous; without one, the
	 * call is made inline.
	 */
	@Override
	public void onProgress(DownloadFile task, final long position,
			final long length) {
		assert task != null;
		for (Pair<TaskCallback, Looper> listener_ : listeners) {
			TaskCallback listener = listener_.first;
			Looper looper = listener_.second;
			if (looper != null) {
				assert listener != null;
				final TaskCallback listener2 = listener;
				final DownloadFile task2 = task;
				Handler handler = new Handler(looper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						listener2.onTaskUpdated(task2);
						return true;
					}
				});
				handler.sendEmptyMessage(0);
			} else {
				listener.onTaskUpdated(task);
			}
		}
	}

	@Override
	public void onStatusChanged(DownloadFile task, final DownloadItem.TaskStatus status) {
		assert task != null;
		for (Pair<TaskCallback, Looper> listener_ : listeners) {
			TaskCallback listener = listener_.first;
			Looper looper = listener_.second;
			if (looper != null) {
				assert listener != null;
				final TaskCallback listener2 = listener;
				final DownloadFile task2 = task;
				Handler handler = new Handler(looper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						listener2.onTaskStatus(task2, status);
						return true;
					}
				});
				handler.sendEmptyMessage(0);
			} else {
				listener.onTaskStatus(task, status);
			}
		}
	}

	@Override
	public void onResultChanged(DownloadFile task, final DownloadItem.TaskResult result) {
		assert task != null;
		for (Pair<TaskCallback, Looper> listener_ : listeners) {
			TaskCallback listener = listener_.first;
			Looper looper = listener_.second;
			if (looper != null) {
				assert listener != null;
				final TaskCallback listener2 = listener;
				final DownloadFile task2 = task;
				Handler handler = new Handler(looper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						listener2.onTaskResult(task2, result);
						return true;
					}
				});
				handler.sendEmptyMessage(0);
			} else {
				listener.onTaskResult(task, result);
			}
		}
	}

	@Override
	public void onFinished(DownloadFile task, boolean isCancelled) {
		assert task != null;
		// A finished task frees capacity, so a worker is started if fewer than four exist.
		startWorkerIfNeeded();
	}

	public void removeCallback(TaskCallback listener, Looper looper) {
		// Removes the first pair that matches both callback and looper by reference; a pair
		// registered twice needs two removals.
		for (Pair<TaskCallback, Looper> listener_ : listeners) {
			if (listener_.first == listener && listener_.second == looper) {
				listeners.remove(listener_);
				break;
			}
		}
	}

	protected void startWorkerIfNeeded() {
		synchronized (this) {
			// Starts one worker when fewer than four are registered. With three workers, one call
			// starts a fourth, and later calls do nothing until one exits. The token is added
			// before the thread starts, so a concurrent call counts it.
			if (workers.size() < 4) {
				final WorkerState token = new WorkerState();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						runWorker(token);
					}
				});
				token.started = true;
				workers.addLast(token);
				worker.start();
			}
		}
	}

	public boolean hasActiveTasks() {
		synchronized (this) {
			for (DownloadFile task : tasks) {
				DownloadItem.TaskStatus status = task.getStatus();
				// Unlike a worker's choice, the result is not checked here, only the status.
				if ((status == DownloadItem.TaskStatus.RUNNING || status == DownloadItem.TaskStatus.PENDING)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns a snapshot array of the tasks whose kind equals entryClass exactly, or an empty
	 * array when none match.
	 */
	public DownloadFile[] findTasksByKind(String entryClass) {
		synchronized (this) {
			LinkedList<DownloadFile> tasks_ = new LinkedList<DownloadFile>();
			for (DownloadFile task : tasks) {
				if (task.getKind().equals(entryClass)) {
					tasks_.addLast(task);
				}
			}
			DownloadFile[] result = tasks_.toArray(new DownloadFile[0]);
			return result;
		}
	}
}
