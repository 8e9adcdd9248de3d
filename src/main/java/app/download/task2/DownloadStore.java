package app.download.task2;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.store.LoadCallback;
import app.cache.store.TaskManager2;
import app.download.store.FileEntry;
import app.download.store.TaskRecord;
import app.download.task.DownloadItem;
import app.download.task.DownloadItem.TaskResult;
import app.download.task.DownloadItem.TaskStatus;
import app.download.task.TaskCallback;

/**
 * The download centre's second store: downloads kept as a list in a file of the app (not in the
 * download database), fetched one at a time from their url into the store's folder: each fetch is
 * a {@link DownloadTask} over the record store of the folder's TaskManager2. Listeners hear each
 * entry's progress, status and result.
 */
public class DownloadStore {
    /**
     * The name of the record store inside the folder; all entries share it.
     */
    private static final String RECORDS = "entries";
    private final Context context;
    private final File folder;
    private final File listFile;
    private final List<DownloadEntry> entries = new ArrayList<>();
    private final CopyOnWriteArrayList<TaskCallback> listeners = new CopyOnWriteArrayList<>();

    public DownloadStore(Context context) {
        this.context = context;
        this.folder = new File(context.getFilesDir(), "downloads");
        this.listFile = new File(folder, "entries.json");
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8));
            // Reading stops at the first entry that fails; the entries before it are kept.
            for (int i = 0; i < list.length(); ++i) {
                DownloadEntry entry = DownloadEntry.fromJson(list.getJSONObject(i));
                // Nothing runs at load, so a download that was pending or running comes back
                // paused until it is started again.
                if (entry.status == TaskStatus.RUNNING || entry.status == TaskStatus.PENDING) {
                    entry.status = TaskStatus.PAUSED;
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            // No list yet (or an unreadable one): the store starts empty.
        }
        // each entry takes back the task of its record (the record of its file)
        for (TaskRecord record : records().getRecords()) {
            for (DownloadEntry entry : entries) {
                // A record belongs to the entry whose file path is its local path.
                if (entry.file.getPath().equals(record.getLocalPath())) {
                    entry.task = new DownloadTask(context, record, new EntryCallback(entry));
                }
            }
        }
    }

    private LoadCallback records() {
        // The store is fetched on each call, keyed by the folder and RECORDS.
        return TaskManager2.getInstance(context, folder.getPath(), RECORDS).getSecondaryStore();
    }

    public void addListener(TaskCallback listener) {
        listeners.add(listener);
    }

    public synchronized DownloadEntry[] queryEntries(String kind) {
        List<DownloadEntry> found = new ArrayList<>();
        for (DownloadEntry entry : entries) {
            if (entry.kind.equals(kind)) {
                found.add(entry);
            }
        }
        return found.toArray(new DownloadEntry[0]);
    }

    public DownloadEntry createEntry(String kind, String name, String url, JSONObject data) {
        // The random id also names the entry's file, so no two entries share a file.
        String id = UUID.randomUUID().toString();
        DownloadEntry entry = new DownloadEntry(id, kind, name, url, data, new File(folder, id),
                System.currentTimeMillis());
        synchronized (this) {
            entries.add(entry);
        }
        save();
        return entry;
    }

    /** Queues the entry for a fresh fetch: a new task (the last one's record goes). */
    public void startEntry(final DownloadEntry entry) {
        DownloadTask last = entry.task;
        // The new task is set before the old one is removed, so the callback's isCurrent already
        // ignores anything the old task reports. The -1 size means unknown until a run learns it.
        entry.task = new DownloadTask(context, entry.name, Uri.fromFile(entry.file).toString(),
                new FileEntry(folder.getPath(), RECORDS, entry.url, -1), entry.data, new EntryCallback(entry));
        if (last != null) {
            last.remove(false);
        }
        entry.task.start();
    }

    /** Stops the entry: by the user (stopped) or held back for the network (paused). */
    public void updateEntry(DownloadEntry entry, boolean stopped) {
        // A finished entry keeps its status. The status is set before the cancel, so what the
        // cancelled task then reports finds the entry no longer waiting and is dropped.
        if (entry.result == TaskResult.UNFINISHED) {
            setStatus(entry, stopped ? TaskStatus.STOPPED : TaskStatus.PAUSED);
            if (entry.task != null) {
                entry.task.cancel();
            }
        }
    }

    public void removeEntry(DownloadEntry entry) {
        synchronized (this) {
            // The entry leaves the list first, so the save in setStatus no longer writes it, yet
            // listeners still hear that it stopped.
            entries.remove(entry);
        }
        setStatus(entry, TaskStatus.STOPPED);
        if (entry.task != null) {
            entry.task.remove(true);
        }
        entry.file.delete();
    }

    /**
     * Hears an entry's task: its status and result become the entry's while the entry waits for it
     * or runs it (an entry stopped or held back hears no more of it), its bytes the entry's.
     */
    private class EntryCallback implements TaskCallback {
        private final DownloadEntry entry;
        private TaskRecord record;

        EntryCallback(DownloadEntry entry) {
            this.entry = entry;
        }

        private boolean isCurrent(DownloadItem task) {
            return entry.task == task;
        }

        @Override
        public void onTaskUpdated(DownloadItem task) {
            if (!isCurrent(task)) {
                return;
            }
            // The record is looked up once by file path and then kept; until it is found the
            // length reads -1.
            if (record == null) {
                for (TaskRecord each : records().getRecords()) {
                    if (each.getLocalPath().equals(entry.file.getPath())) {
                        record = each;
                    }
                }
            }
            entry.position = task.getDownloadedSize();
            entry.length = record == null ? -1 : record.getProgress().second;
            for (TaskCallback listener : listeners) {
                listener.onTaskUpdated(entry);
            }
        }

        @Override
        public void onTaskStatus(DownloadItem task, TaskStatus status) {
            boolean waiting = entry.status == TaskStatus.PENDING || entry.status == TaskStatus.RUNNING;
            // A status is taken only when it is pending or the entry is still waiting or running;
            // after updateEntry pauses an entry, the task's later STOPPED is dropped.
            if (!isCurrent(task) || !(status == TaskStatus.PENDING || waiting)) {
                return;
            }
            if (status == TaskStatus.STOPPED && task.getResult() == TaskResult.SUCCEEDED) {
                // On success the length is set to the bytes done, so the entry reads as complete.
                entry.length = entry.position = task.getDownloadedSize();
            }
            entry.result = task.getResult();
            setStatus(entry, status);
        }

        @Override
        public void onTaskResult(DownloadItem task, TaskResult result) {
            boolean told = entry.status == TaskStatus.PENDING || entry.result != TaskResult.UNFINISHED;
            // A result is passed on only while the entry is pending or already has a result of its
            // own.
            if (!isCurrent(task) || !told) {
                return;
            }
            for (TaskCallback listener : listeners) {
                listener.onTaskResult(entry, result);
            }
        }
    }

    private void setStatus(DownloadEntry entry, TaskStatus status) {
        entry.status = status;
        // The status is saved before listeners hear it.
        save();
        for (TaskCallback listener : listeners) {
            listener.onTaskStatus(entry, status);
        }
    }

    /**
     * The whole list is rewritten each time; a failure is only printed, leaving the file behind
     * the entries in memory.
     */
    private synchronized void save() {
        try {
            JSONArray list = new JSONArray();
            for (DownloadEntry entry : entries) {
                list.put(entry.toJson());
            }
            folder.mkdirs();
            Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
