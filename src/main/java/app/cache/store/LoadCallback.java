/*
 * Tracks copy jobs for a folder, each one a TaskRecord kept in a JSON list file. Creating or
 * restarting a record wraps it in a Transfer, submits that with a Keeper session and schedules it.
 * createPayload builds a Copier for the Transfer, which streams the source into the temporary file
 * and renames it. Keeper writes every state change back to the list, and Listener sessions turn
 * the run's callbacks into the record listener's events. The four maps link records to Transfers,
 * Transfers to Copiers and listeners to sessions, and every access to them holds this object's
 * lock.
 */
package app.cache.store;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;

import app.common.download.session.DownloadManager;
import app.download.store.FileEntry;
import app.download.store.TaskRecord;
import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;
import app.privacy.reader.common.async.work.SessionItem;

/**
 * The second store of a folder's tasks (app/download/task2 names it TaskStore2): transfer records,
 * kept as a list in the folder and read back when the store opens (a run that was going is paused).
 * Each record runs on the store's executor, copying its file's bytes to its temporary path and
 * renaming that to its local path; listeners of a record hear its states.
 */
public class LoadCallback extends BaseDrawable {
    /**
     * The folder "/d" and the name "books" give "/d/books.transfers". save rewrites the file in
     * full.
     */
    private final File listFile;
    /**
     * The map is keyed by record id. Its insertion order makes the list file hold records in
     * creation order, and they are reloaded in that order.
     */
    private final LinkedHashMap<String, TaskRecord> records = new LinkedHashMap<>();
    /**
     * A record keeps its Transfer until it is removed, even after the run ends. restart makes a
     * new one only when none exists or the old one is stopped.
     */
    private final HashMap<TaskRecord, Transfer> transfers = new HashMap<>();
    /**
     * Filled by createPayload. copierOf follows a record to its Transfer and then to its Copier.
     */
    private final HashMap<Transfer, Copier> copiers = new HashMap<>();
    /**
     * Keyed by the caller's listener object, so removeListener finds the session that addListener
     * wrapped it in. Adding the same listener again replaces its entry.
     */
    private final HashMap<app.common.download.session.SessionItem, Listener> listeners = new HashMap<>();

    /** A record's run as the store's runner sees it. */
    private static class Transfer extends Item {
        final TaskRecord record;

        Transfer(TaskRecord record) {
            super(0);
            this.record = record;
        }
    }

    public LoadCallback(Context context, String folder, String fileName, PageDrawableBase cache, ThreadPoolExecutor executor) {
        super(context, folder, fileName, cache, executor);
        listFile = new File(folder, fileName + ".transfers");
        try {
            // A missing file or bad JSON lands in the catch below. Records read before a bad entry
            // stay loaded.
            JSONArray list = new JSONArray(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                TaskRecord record = new TaskRecord(list.getJSONObject(i));
                // No Transfer exists right after loading, so running or pending records come back
                // paused and need restart to run again.
                if (record.isRunning() || record.isPending()) {
                    record.setState(TaskRecord.PAUSED);
                }
                // A later entry with the same id replaces an earlier one.
                records.put(record.getId(), record);
            }
        } catch (Exception e) {
            // No list yet (or an unreadable one): the store starts empty.
        }
    }

    public synchronized List<TaskRecord> getRecords() {
        // A copy, so callers can iterate over it while runs change the map.
        return new ArrayList<>(records.values());
    }

    /** A new record copying the file to the local path (through the temporary one), started. */
    public TaskRecord create(String localPath, String tempPath, FileEntry source, int priority) {
        TaskRecord record = new TaskRecord(getCurrentTime(), localPath, tempPath, source, priority);
        synchronized (this) {
            // The record is in the map before restart saves, so the first write of the list
            // already holds it.
            records.put(record.getId(), record);
        }
        return restart(record);
    }

    /** Runs the record again from its first byte. */
    public TaskRecord restart(TaskRecord record) {
        Transfer transfer;
        synchronized (this) {
            // A Transfer that is not stopped is reused, so restarting a queued or running record
            // adds no second run.
            transfer = transfers.get(record);
            if (transfer == null || transfer.isStopped()) {
                transfer = new Transfer(record);
                transfers.put(record, transfer);
                submit(transfer, new Keeper());
            }
            record.setState(TaskRecord.PENDING);
        }
        // The list is written before schedule, so the queued state is on disk before the run is
        // set going.
        save(record);
        schedule(transfer);
        return record;
    }

    /** Writes the store's records (the given one among them) to its list. */
    public synchronized void save(TaskRecord record) {
        try {
            JSONArray list = new JSONArray();
            for (TaskRecord each : records.values()) {
                list.put(each.toJson());
            }
            listFile.getParentFile().mkdirs();
            // Files.write truncates the file, so it holds exactly the current list.
            Files.write(listFile.toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A failed write is only printed; the records in memory are not changed.
            e.printStackTrace();
        }
    }

    /** Stops the record's run; it stays, cancelled. */
    public void cancel(TaskRecord record) {
        // A record with a Copier is cancelled through it. One without a Copier is marked CANCELLED
        // and written at once, unless it has already succeeded.
        Copier copier = copierOf(record);
        if (copier != null) {
            copier.cancel(false);
        } else if (!record.isSucceeded()) {
            record.setState(TaskRecord.CANCELLED);
            save(record);
        }
    }

    /** Drops the record (its listeners hear it removed), and its files when asked. */
    public void remove(TaskRecord record, boolean deleteFile) {
        // The Copier is looked up before the maps are cleared, because copierOf needs the Transfer
        // entry.
        Copier copier = copierOf(record);
        synchronized (this) {
            records.remove(record.getId());
        }
        if (copier != null) {
            copier.cancel(true);
        }
        synchronized (this) {
            // transfers.remove returns the Transfer, or null, and that then keys the Copier
            // removal.
            copiers.remove(transfers.remove(record));
        }
        save(record);
        if (deleteFile) {
            // When the temporary and local paths are the same, the second delete just returns
            // false.
            new File(record.getTempPath()).delete();
            new File(record.getLocalPath()).delete();
        }
    }

    public void addListener(TaskRecord record, app.common.download.session.SessionItem listener) {
        Listener session;
        synchronized (this) {
            // Each call wraps the listener in a new session. The session is submitted only if the
            // record has a Transfer, so a record that has never run stores the session but
            // attaches nothing.
            session = new Listener(listener);
            listeners.put(listener, session);
        }
        Transfer transfer;
        synchronized (this) {
            transfer = transfers.get(record);
        }
        if (transfer != null) {
            submit(transfer, session);
        }
    }

    public void removeListener(TaskRecord record, app.common.download.session.SessionItem listener) {
        Listener session;
        synchronized (this) {
            // The entry is dropped even when the record has no Copier to detach the session from.
            session = listeners.remove(listener);
        }
        Copier copier = copierOf(record);
        if (copier != null && session != null) {
            copier.removeSession(session);
        }
    }

    private synchronized Copier copierOf(TaskRecord record) {
        Transfer transfer = transfers.get(record);
        // Null when the record has no Transfer, or its Transfer has no Copier yet.
        return transfer == null ? null : copiers.get(transfer);
    }

    @Override
    protected synchronized BookItem createPayload(Item item) {
        Copier copier = new Copier(getKey(), (Transfer) item, getCache());
        // Each call makes a new Copier and replaces any earlier one for the same Transfer, so
        // copierOf finds the latest.
        copiers.put((Transfer) item, copier);
        return copier;
    }

    /** Copies a record's file: from its url to the temporary path, then to the local path. */
    private static class Copier extends BookItem<Transfer> {

        Copier(Context context, Transfer transfer, PageDrawableBase cache) {
            super(context, transfer, cache);
        }

        @Override
        protected Item.Step createStep(int attempt) {
            TaskRecord record = getItem().record;
            File temp = new File(record.getTempPath());
            File target = new File(record.getLocalPath());
            try {
                URLConnection connection = new URL(record.getSource().getUri()).openConnection();
                // Non-HTTP connections, such as file URLs, get no status check.
                if (connection instanceof HttpURLConnection
                        && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
                }
                long total = connection.getContentLengthLong();
                record.startRun(total);
                // getAbsoluteFile lets a relative temporary path such as "part.tmp" still give a
                // parent directory to create.
                File parent = temp.getAbsoluteFile().getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // isLoading is checked before each read, so a run that stops loading reads no
                    // further chunk.
                    for (int n; getItem().isLoading() && (n = in.read(buffer)) >= 0; ) {
                        out.write(buffer, 0, n);
                        record.addBytes(n);
                        onProgress(total, record.getDownloadedSize());
                    }
                }
                // A run that stopped mid-copy returns -1 without renaming, so the local path never
                // receives partial data.
                if (!getItem().isLoading()) {
                    return Item.Step.of(-1, false, false);
                }
                if (!temp.equals(target)) {
                    // The old target is deleted first so the rename can take its place. If the
                    // rename still fails, the catch turns it into code -1.
                    target.delete();
                    if (!temp.renameTo(target)) {
                        throw new IOException("cannot move " + temp + " to " + target);
                    }
                }
                return Item.Step.of(0, false, false);
            } catch (IOException e) {
                // The record keeps no failure message; the failure shows only as code -1.
                return Item.Step.of(-1, false, false);
            }
        }
    }

    /** The store's own session of a run: it moves the record's state along and writes it. */
    private class Keeper implements SessionItem {
        /**
         * Each state change is written at once, and save rewrites the whole list.
         */
        private void update(Item item, int state) {
            TaskRecord record = ((Transfer) item).record;
            record.setState(state);
            save(record);
        }

        @Override
        public Outcome evaluate(Item source, Item.Step step) {
            // Keeper returns Ignored for every step and takes no part in deciding optional steps.
            return Outcome.Ignored;
        }

        @Override
        public void onStarted(Item source) {
            update(source, TaskRecord.RUNNING);
        }

        @Override
        public void onPaused(Item source) {
            // A paused run is stored as PENDING, the same state that restart sets.
            update(source, TaskRecord.PENDING);
        }

        @Override
        public void onUpdated(Item source) {
        }

        @Override
        public void onFinished(Item source) {
            // onFinished stores CANCELLED and onStopped stores SUCCEEDED. Each then passes the
            // item to dispatch with this session.
            update(source, TaskRecord.CANCELLED);
            dispatch(source, this);
        }

        @Override
        public void onStopped(Item source) {
            update(source, TaskRecord.SUCCEEDED);
            dispatch(source, this);
        }

        @Override
        public void onError(Item source) {
            // onError stores PAUSED and onRetry stores FAILED. Listener reports the same two
            // callbacks as stopped and failed.
            update(source, TaskRecord.PAUSED);
        }

        @Override
        public void onRetry(Item source) {
            update(source, TaskRecord.FAILED);
        }
    }

    /** A record listener's session of a run: it hears the run's states as the record's. */
    private static class Listener implements SessionItem {
        private final app.common.download.session.SessionItem listener;

        Listener(app.common.download.session.SessionItem listener) {
            this.listener = listener;
        }

        private static TaskRecord recordOf(Item item) {
            return ((Transfer) item).record;
        }

        @Override
        public Outcome evaluate(Item source, Item.Step step) {
            // The step's code and optional flag become a TaskEvent. The listener's answer is
            // mapped to Outcome by enum name, so valueOf throws IllegalArgumentException if no
            // Outcome constant has that name.
            DownloadManager.TaskEvent event = new DownloadManager.TaskEvent(step.code, step.optional);
            return Outcome.valueOf(listener.onEvent(recordOf(source), event).name());
        }

        @Override
        public void onStarted(Item source) {
            listener.onStarted(recordOf(source));
        }

        @Override
        public void onPaused(Item source) {
            // A pause reaches the listener as queued, matching Keeper's PENDING state.
            listener.onQueued(recordOf(source));
        }

        @Override
        public void onUpdated(Item source) {
            listener.onProgress(recordOf(source));
        }

        @Override
        public void onFinished(Item source) {
            // A DISCARDED run is reported as removed; any other finish is reported as stopped.
            if (source.getState() == Item.DISCARDED) {
                listener.onRemoved(recordOf(source));
            } else {
                listener.onStopped(recordOf(source));
            }
        }

        @Override
        public void onStopped(Item source) {
            listener.onSucceeded(recordOf(source));
        }

        @Override
        public void onError(Item source) {
            listener.onStopped(recordOf(source));
        }

        @Override
        public void onRetry(Item source) {
            listener.onFailed(recordOf(source));
        }
    }
}
