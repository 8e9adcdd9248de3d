/*
 * Adapts one record in the TaskManager2 secondary store to the DownloadItem interface, tracks a
 * coarse status and result, and reports changes through a TaskCallback. A task is built either
 * from a URL and FileEntry with no record yet, or from an existing TaskRecord whose flags seed the
 * status. start() creates or restarts the record, copies extra and title into its properties,
 * saves it and subscribes a SessionItem whose callbacks move state and result and send
 * notifications. After construction, state, result and task are written under the object's
 * monitor, and notifications run outside it. Size, speed and progress queries read the current
 * record and return zero when there is none.
 */
package app.download.task2;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.common.download.session.DownloadManager;
import app.common.download.session.SessionItem;
import app.download.task.DownloadItem;
import app.download.task.TaskCallback;
import app.download.task.TransferMode;
import app.download.store.FileEntry;
import app.cache.store.TaskManager2;
import app.download.store.TaskRecord;
import app.cache.store.LoadCallback;

public class DownloadTask implements DownloadItem {

    private TaskCallback callback;

    private String url;
    private FileEntry source;
    /**
     * Store record backing this download. It is null until start() creates one and becomes null
     * again after the store reports removal.
     */
    private TaskRecord task;
    private JSONObject extra;

    private String title;

    private Context context;
    private TaskStatus state = TaskStatus.STOPPED;
    private TaskResult result = TaskResult.UNFINISHED;

    /**
     * Leaves task null, so start() will create a new record from the url's path.
     */
    public DownloadTask(Context context, String title, String url, FileEntry source, JSONObject extra, TaskCallback callback) {
        this.context = context;
        this.title = title;
        this.task = null;
        this.url = url;
        this.source = source;
        this.extra = extra;

        this.callback = callback;

        this.state = TaskStatus.STOPPED;
        this.result = TaskResult.UNFINISHED;
    }

    /**
     * Rebuilds a task from a stored record. The url becomes a file URI of the record's local path
     * rather than a remote address.
     */
    public DownloadTask(Context context, TaskRecord task, TaskCallback callback) {
        this.context = context;
        this.title = task.getProperties().optString(Strings.decode(""));
        this.task = task;
        this.url = Uri.fromFile(new File(this.task.getLocalPath())).toString();
        this.source = task.getSource();
        // Prefers the property stored as a JSON object; otherwise it parses the string form, and a
        // parse failure leaves an empty object.
        this.extra = this.task.getProperties().optJSONObject(Strings.decode(""));
        if (this.extra == null) {
            String ext = this.task.getProperties().optString(Strings.decode(""));
            if (ext == null) {
                this.extra = new JSONObject();
            } else {
                try {
                    this.extra = new JSONObject(ext);
                } catch (JSONException e) {
                    this.extra = new JSONObject();
                }
            }
        }

        this.callback = callback;

        this.state = TaskStatus.STOPPED;
        this.result = TaskResult.UNFINISHED;
        // Maps record flags to state and result in this order. Failed, succeeded and cancelled
        // records all become STOPPED and differ only in result; a record matching no flag stays
        // STOPPED/UNFINISHED.
        if (this.task.isPending()) {
            this.state = TaskStatus.PENDING;
            this.result = TaskResult.UNFINISHED;
        } else if (this.task.isRunning()) {
            this.state = TaskStatus.RUNNING;
            this.result = TaskResult.UNFINISHED;
        } else if (this.task.isPaused()) {
            this.state = TaskStatus.PAUSED;
            this.result = TaskResult.UNFINISHED;
        } else if (this.task.isStopped()) {
            this.state = TaskStatus.STOPPED;
            this.result = TaskResult.UNFINISHED;
        } else if (this.task.isFailed()) {
            this.state = TaskStatus.STOPPED;
            this.result = TaskResult.FAILED;
        } else if (this.task.isSucceeded()) {
            this.state = TaskStatus.STOPPED;
            this.result = TaskResult.SUCCEEDED;
        } else if (this.task.isCancelled()) {
            this.state = TaskStatus.STOPPED;
            this.result = TaskResult.UNFINISHED;
        }
    }

    public FileEntry getSource() {
        return source;
    }

    /**
     * Takes effect only once a record exists: the field, the record property and the saved record
     * then change together. Before start() the call is ignored, and a JSONException is swallowed.
     */
    @Override
    public void setExtra(JSONObject extra) {
        try {
            TaskRecord task = this.task;
            if (task != null) {
                this.extra = extra;
                task.getProperties().put(Strings.decode(""), extra);
                TaskManager2.getInstance(context, source.getStoreName(), source.getStoreOwner()).getSecondaryStore().save(task);
            }
        } catch (JSONException ignored) {
        }
    }

    protected void notifyStatusChanged(final TaskStatus status) {
        assert callback != null;
        callback.onTaskStatus(this, status);
    }

    protected void notifyResultChanged(final TaskResult result) {
        assert callback != null;
        callback.onTaskResult(this, result);
    }

    /**
     * Does nothing before a record exists; otherwise it lets the store remove the record and, if
     * asked, its file.
     */
    public void remove(boolean deleteFile) {
        TaskManager2 manager = TaskManager2.getInstance(context, source.getStoreName(), source.getStoreOwner());
        TaskRecord task = this.task;
        if (task != null) {
            manager.getSecondaryStore().remove(task, deleteFile);
        }
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Ignored once the task has succeeded or while it is pending or running. Otherwise it marks
     * the task PENDING/UNFINISHED under the lock and notifies only after releasing it, so
     * callbacks run without the monitor held.
     */
    public void start() {
        TaskStatus status;
        TaskResult result;

        synchronized (this) {
            if (this.result == TaskResult.SUCCEEDED) {
                return;
            }
            if (state == TaskStatus.RUNNING ||
                    state == TaskStatus.PENDING)
                return;
            status = state = TaskStatus.PENDING;
            result = this.result = TaskResult.UNFINISHED;
        }

        notifyStatusChanged(status);
        notifyResultChanged(result);

        // Without a record, this creates one from the url's path, passing that path plus a decoded
        // suffix as the second argument. With a record, it restarts that record in the store.
        final LoadCallback store = TaskManager2.getInstance(context, source.getStoreName(), source.getStoreOwner()).getSecondaryStore();
        TaskRecord current = task;
        TaskRecord requestTask;
        if (current == null) {
            String path = Uri.parse(url).getPath();
            requestTask = store.create(path, path + Strings.decode(""), source, 5);
        } else {
            requestTask = (TaskRecord) store.restart(current);
        }

        // Extra and title are stored in the record's properties so they persist with it.
        try {
            requestTask.getProperties().put(Strings.decode(""), extra);
            requestTask.getProperties().put(Strings.decode(""), title);
        } catch (JSONException ignored) {
        }

        // The record is saved before task is published, so the getters see the new record only
        // after it is persisted.
        store.save(requestTask);
        synchronized (this) {
            task = requestTask;
        }

        // The listener removes itself on stop, success, removal or failure, so each run keeps one
        // listener. onEvent returns Ignored and onQueued does nothing.
        store.addListener(task, new SessionItem() {
            @Override
            public Result onEvent(TaskRecord task, DownloadManager.TaskEvent action) {
                return Result.Ignored;
            }

            @Override
            public void onQueued(TaskRecord _task) {
            }

            @Override
            public void onStarted(TaskRecord _task) {
                TaskStatus status;
                synchronized (DownloadTask.this) {
                    status = state = TaskStatus.RUNNING;
                }

                notifyStatusChanged(status);
            }

            @Override
            public void onProgress(TaskRecord task) {
                // Progress only triggers onTaskUpdated; state and result are unchanged.
                notifyUpdated();
            }

            @Override
            public void onStopped(TaskRecord _task) {
                store.removeListener(_task, this);

                TaskStatus status;
                synchronized (DownloadTask.this) {
                    // A paused record maps to PAUSED and any other stop maps to STOPPED; result is
                    // left as it was.
                    if (_task.isPaused()) {
                        status = state = TaskStatus.PAUSED;
                    } else {
                        status = state = TaskStatus.STOPPED;
                    }
                }

                notifyStatusChanged(status);
            }

            @Override
            public void onSucceeded(TaskRecord _task) {
                store.removeListener(_task, this);

                TaskStatus status;
                TaskResult result;

                synchronized (DownloadTask.this) {
                    status = state = TaskStatus.STOPPED;
                    result = DownloadTask.this.result = TaskResult.SUCCEEDED;
                }

                notifyStatusChanged(status);
                notifyResultChanged(result);
            }

            @Override
            public void onRemoved(TaskRecord _task) {
                store.removeListener(_task, this);

                TaskStatus status;
                TaskResult result;

                synchronized (DownloadTask.this) {
                    status = state = TaskStatus.STOPPED;
                    result = DownloadTask.this.result = TaskResult.UNFINISHED;
                    // Clearing task makes the next start() create a fresh record instead of
                    // restarting this one.
                    task = null;
                }

                notifyStatusChanged(status);
                notifyResultChanged(result);
            }

            @Override
            public void onFailed(TaskRecord _task) {
                store.removeListener(_task, this);

                TaskStatus status;
                TaskResult result;

                synchronized (DownloadTask.this) {
                    status = state = TaskStatus.STOPPED;
                    result = DownloadTask.this.result = TaskResult.FAILED;
                }

                notifyStatusChanged(status);
                notifyResultChanged(result);
            }
        });
    }

    @Override
    public JSONObject getExtra() {
        return extra;
    }

    @Override
    public TaskStatus getState() {
        return state;
    }

    @Override
    public TaskResult getResult() {
        return result;
    }

    @Override
    public long getDownloadedSize() {
        TaskRecord task1 = task;
        if (task1 == null) {
            return 0;
        }

        return task1.getDownloadedSize();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public TransferMode getCategory() {
        return TransferMode.NONE;
    }

    /**
     * Delegates to the store. This method itself changes neither state nor result.
     */
    public void cancel() {
        TaskManager2 manager = TaskManager2.getInstance(context, source.getStoreName(), source.getStoreOwner());
        TaskRecord task = this.task;
        if (task != null) {
            manager.getSecondaryStore().cancel(task);
        }
    }

    protected void notifyUpdated() {
        assert callback != null;
        callback.onTaskUpdated(this);
    }

    // Bytes per second since the transfer started.
    @Override
    public long getSpeed() {
        TaskRecord _task = task;
        if (_task == null) {
            return 0;
        }

        if (!_task.isRunning()) {
            return 0;
        }

        if (_task.getStartTime() == 0 ||
                _task.getTransferredBytes() == 0) {
            return 0;
        }

        // Average over the whole run: 500000 bytes after 2000 ms gives 500000*1000/2000 = 250000.
        // A zero start time, zero bytes or zero elapsed time returns 0, which avoids dividing by
        // zero.
        long diff = System.currentTimeMillis() - _task.getStartTime();
        if (diff == 0) {
            return 0;
        }

        return _task.getTransferredBytes() * 1000
                / diff;
    }

    @Override
    public long getTotalSize() {
        // Comes from the source entry rather than the record, so it is available before start().
        return source.getLength();
    }

    @Override
    public float getPercent() {
        TaskRecord _task = task;
        if (_task == null) return 0;
        // Progress is (done, total). For example, (256, 1024) gives 25.0, and a zero total returns
        // 0 rather than dividing by zero.
        Pair<Long, Long> v = _task.getProgress();
        if (v.second == 0) return 0;
        return ((float) v.first) / v.second * 100;
    }

    @Override
    public long getElapsedTime() {
        TaskRecord task1 = task;
        if (task1 == null) {
            return 0;
        }

        return task1.getElapsedTime();
    }
}
