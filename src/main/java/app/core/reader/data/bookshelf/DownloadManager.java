package app.core.reader.data.bookshelf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache.store.DownloadTask;
import app.reader.ui.widget.ChoiceDialog;

/**
 * The upload side of the transfers: the user's own books on their way to the cloud, each a
 * {@link DownloadTask} (its file's bytes, how many went, why it last failed). An upload is stopped
 * ({@link #cancel}) and taken up again with a network policy ({@link #restartUpload}); the listeners
 * hear each change.
 */
public class DownloadManager {

    /** Hears that an upload's state changed. */
    public interface UploadListener {
        void onUploadChanged(DownloadTask task);
    }

    private static final DownloadManager instance = new DownloadManager();

    /**
     * Copy-on-write lists let listeners add or remove themselves while a notice is being sent.
     */
    private final CopyOnWriteArrayList<DownloadTask> uploads = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<UploadListener> listeners = new CopyOnWriteArrayList<>();

    public static DownloadManager get() {
        return instance;
    }

    /** The uploads, stopped and failed ones too, in the order they were added. */
    public List<DownloadTask> getUploads() {
        // A copy, so later changes to the uploads do not show in it.
        return new ArrayList<>(uploads);
    }

    /** Queues an upload. */
    public void add(DownloadTask task) {
        // Adding a task that is already listed does nothing and sends no notice.
        if (uploads.addIfAbsent(task)) {
            // The upload starts from the task's current step, so a partly sent task goes on from
            // there.
            task.queueStep(task.getStep());
            notifyChanged(task);
        }
    }

    /** Stops an upload; it stays listed, to be taken up again. */
    public void cancel(DownloadTask task) {
        // Listeners hear only if the task was actually stopped. The task is never taken off the
        // list.
        if (task.cancel(false)) {
            notifyChanged(task);
        }
    }

    /** Queues a stopped or failed upload again from where it was, under the network policy picked. */
    public void restartUpload(DownloadTask task, ChoiceDialog.Style policy) {
        // The old error is cleared first, so the listeners do not show the task as still failed.
        task.setErrorInfo(null);
        task.resetTimer();
        // The policy is kept as its enum name in the task's tag.
        task.setTag(policy.name());
        task.queueStep(task.getStep());
        notifyChanged(task);
    }

    public void addListener(UploadListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    private void notifyChanged(DownloadTask task) {
        // The task is refreshed before the listeners read it.
        task.refresh();
        for (UploadListener listener : listeners) {
            listener.onUploadChanged(task);
        }
    }
}
