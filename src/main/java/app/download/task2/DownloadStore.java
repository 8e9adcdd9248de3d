package app.download.task2;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.download.task.DownloadItem.TaskResult;
import app.download.task.DownloadItem.TaskStatus;
import app.download.task.TaskCallback;

/**
 * The download centre's second store: downloads kept as a list in a file of the app (not in the
 * download database), fetched one at a time from their url into the store's folder. Listeners hear
 * each entry's progress, status and result.
 */
public class DownloadStore {
    private final File folder;
    private final File listFile;
    private final List<DownloadEntry> entries = new ArrayList<>();
    private final CopyOnWriteArrayList<TaskCallback> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public DownloadStore(Context context) {
        this.folder = new File(context.getFilesDir(), "downloads");
        this.listFile = new File(folder, "entries.json");
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); ++i) {
                DownloadEntry entry = DownloadEntry.fromJson(list.getJSONObject(i));
                if (entry.status == TaskStatus.RUNNING || entry.status == TaskStatus.PENDING) {
                    entry.status = TaskStatus.PAUSED;
                }
                entries.add(entry);
            }
        } catch (Exception e) {
            // No list yet (or an unreadable one): the store starts empty.
        }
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
        String id = UUID.randomUUID().toString();
        DownloadEntry entry = new DownloadEntry(id, kind, name, url, data, new File(folder, id),
                System.currentTimeMillis());
        synchronized (this) {
            entries.add(entry);
        }
        save();
        return entry;
    }

    /** Queues the entry for a fresh fetch. */
    public void startEntry(final DownloadEntry entry) {
        entry.result = TaskResult.UNFINISHED;
        setStatus(entry, TaskStatus.PENDING);
        for (TaskCallback listener : listeners) {
            listener.onTaskResult(entry, entry.result);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                fetch(entry);
            }
        });
    }

    /** Stops the entry: by the user (stopped) or held back for the network (paused). */
    public void updateEntry(DownloadEntry entry, boolean stopped) {
        if (entry.result == TaskResult.UNFINISHED) {
            setStatus(entry, stopped ? TaskStatus.STOPPED : TaskStatus.PAUSED);
        }
    }

    public void removeEntry(DownloadEntry entry) {
        synchronized (this) {
            entries.remove(entry);
        }
        setStatus(entry, TaskStatus.STOPPED);
        entry.file.delete();
    }

    private void fetch(DownloadEntry entry) {
        if (entry.status != TaskStatus.PENDING) {
            return;
        }
        setStatus(entry, TaskStatus.RUNNING);
        boolean ok;
        try {
            URLConnection connection = new URL(entry.url).openConnection();
            entry.length = connection.getContentLengthLong();
            entry.position = 0;
            folder.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(entry.file)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; entry.status == TaskStatus.RUNNING && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    entry.position += n;
                    for (TaskCallback listener : listeners) {
                        listener.onTaskUpdated(entry);
                    }
                }
            }
            ok = entry.length < 0 || entry.position == entry.length;
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        if (entry.status != TaskStatus.RUNNING) {
            return;
        }
        entry.result = ok ? TaskResult.SUCCEEDED : TaskResult.FAILED;
        setStatus(entry, TaskStatus.STOPPED);
        for (TaskCallback listener : listeners) {
            listener.onTaskResult(entry, entry.result);
        }
    }

    private void setStatus(DownloadEntry entry, TaskStatus status) {
        entry.status = status;
        save();
        for (TaskCallback listener : listeners) {
            listener.onTaskStatus(entry, status);
        }
    }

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
