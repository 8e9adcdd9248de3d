/*
 * Keeps one manager per folder and file-name pair in a static registry. Each manager owns a
 * DocumentStore, a LoadCallback and a DownloadEntry, built from key factories that setFactories
 * must supply before the first getInstance. Events from the DocumentStore arrive as DownloadTask
 * items, and when a task is removed its Book is dropped from the DownloadEntry. startDownload runs
 * a BitmapProvider job on the event executor and hands each Book it reports, once per id, to the
 * DownloadEntry. remove, removeAll and dispose stop all three components and take the manager out
 * of the registry, and every registry method synchronizes on the class.
 */
package app.cache.store;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.sdk.base.task.queue.DelegatingCallback;
import app.privacy.sdk.base.task.queue.SessionItem;

public class TaskManager2 {
    /*********************************工厂**********************************************/
    private static ChatSession taskKeyFactory;
    private static ChatSession chunkKeyFactory;
    private static FeatureHost fileKeyFactory;

    /**
     * Each executor has at most one thread and an unbounded queue, so jobs run one at a time in
     * submission order. With no core threads and zero keep-alive, the thread ends as soon as the
     * queue empties. These are static, so the matching components of every manager share one
     * thread.
     */
    private static ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static ThreadPoolExecutor chunkExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static ThreadPoolExecutor eventExecutor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Registry keyed first by folder, then by file name; remove deletes inner maps once they
     * become empty.
     */
    private static final HashMap<String, HashMap<String, TaskManager2>> managers = new HashMap<>();

    /**********************************成员**********************************************/
    private final Context appContext;
    private final String folder;
    private final String fileName;
    private final DocumentStore primaryStore;
    private final LoadCallback secondaryStore;
    final DownloadEntry fileListener;

    /**
     * Instances are reached only through getInstance. The context is reduced to the application
     * context so the static registry keeps no shorter-lived context alive.
     */
    private TaskManager2(Context context, String folder, String fileName) {
        this.appContext = context.getApplicationContext();
        this.folder = folder;
        this.fileName = fileName;
        // Each factory builds a key for this folder and file-name pair; a factory left unset by
        // setFactories makes these lines throw NullPointerException.
        this.primaryStore = new DocumentStore(this.appContext, this.folder, this.fileName, taskKeyFactory.create(this.folder, this.fileName), taskExecutor);
        this.secondaryStore = new LoadCallback(this.appContext, this.folder, this.fileName, chunkKeyFactory.create(this.folder, this.fileName), chunkExecutor);
        this.fileListener = new DownloadEntry(this.appContext, this.folder, this.fileName, fileKeyFactory.getStore(folder, fileName), eventExecutor);

        // The casts below assume every item this store reports is a DownloadTask; any other type
        // throws ClassCastException.
        this.primaryStore.setListener(new SessionItem() {

            @Override
            public Outcome onTaskProgress(Item task, Item.Step progress) {
                return Outcome.Ignored;
            }

            @Override
            public void onTaskStarted(Item baseTask) {
                DownloadTask task = (DownloadTask) baseTask;
                onStart(task);
            }

            @Override
            public void onTaskPaused(Item baseTask) {
                DownloadTask task = (DownloadTask) baseTask;
                onPause(task);
            }

            @Override
            public void onTaskFailed(Item baseTask) {
                DownloadTask task = (DownloadTask) baseTask;
                onError(task);
            }

            @Override
            public void onTaskCompleted(Item baseTask) {
                DownloadTask task = (DownloadTask) baseTask;
                onComplete(task);
            }

            @Override
            public void onTaskRemoved(Item baseTask) {
                DownloadTask task = (DownloadTask) baseTask;
                removeFile(task);
            }

            @Override
            public void onTaskWaiting(Item task) {

            }

            @Override
            public void onTaskCanceled(Item task) {

            }

            private void onStart(DownloadTask task) {

            }

            private void onError(DownloadTask task) {

            }

            private void onPause(DownloadTask task) {

            }

            private void onComplete(DownloadTask task) {

            }

            // getFile returns null if setFile was never called, and that null is passed to the
            // DownloadEntry as is.
            private void removeFile(DownloadTask task) {
                fileListener.remove(task.getFile());
            }

        });
    }

    public static synchronized void removeAll(String folder) {
        HashMap<String, TaskManager2> folderMap = managers.get(folder);
        if (folderMap == null) {
            return;
        }
        // Iterates over a copy of the keys because remove deletes from folderMap, and may drop the
        // whole folder entry, while the loop runs.
        for (String fileName : new LinkedHashSet<>(folderMap.keySet())) {
            remove(folder, fileName);
        }
    }

    /**
     * An unknown folder or file name is a no-op. The manager's components are stopped before it
     * leaves the registry, and an emptied folder entry is removed, so a later getInstance builds a
     * fresh manager.
     */
    public static synchronized void remove(String folder, String fileName) {
        HashMap<String, TaskManager2> folderMap = managers.get(folder);
        if (folderMap == null) {
            return;
        }
        TaskManager2 handler = folderMap.get(fileName);
        if (handler == null) {
            return;
        }
        handler.stopTasks();
        folderMap.remove(fileName);
        if (folderMap.size() == 0) {
            managers.remove(folder);
        }
    }

    private void stopTasks() {
        this.primaryStore.stop();
        this.secondaryStore.stop();
        this.fileListener.stop();
    }

    /**
     * Returns the cached manager for the pair and creates it on the first request; later calls
     * ignore their context argument.
     */
    public static synchronized TaskManager2 getInstance(Context context, String folder, String fileName) {
        HashMap<String, TaskManager2> folderMap = managers.get(folder);
        if (folderMap == null) {
            folderMap = new HashMap<>();
            managers.put(folder, folderMap);
        }
        TaskManager2 handler = folderMap.get(fileName);
        if (handler == null) {
            handler = new TaskManager2(context, folder, fileName);
            folderMap.put(fileName, handler);
        }
        return handler;
    }

    /**
     * Only managers created afterwards use the new factories; existing managers keep the stores
     * they already built.
     */
    public static synchronized void setFactories(ChatSession taskKeyFactory, ChatSession chunkKeyFactory, FeatureHost fileKeyFactory) {
        TaskManager2.taskKeyFactory = taskKeyFactory;
        TaskManager2.chunkKeyFactory = chunkKeyFactory;
        TaskManager2.fileKeyFactory = fileKeyFactory;
    }

    /**
     * Wraps the caller's callback so that completed files reach the DownloadEntry first. It then
     * starts the job on the event executor, the same single thread the DownloadEntry was given.
     */
    private PendingItem createTask(List tasks, boolean isUrl, SessionItem callback) {
        BitmapProvider task = new BitmapProvider(folder, fileName, tasks, isUrl, 0);
        PendingItem pendin = new PendingItem(appContext, task, new app.privacy.reader.common.async.work.PendingItem<BitmapProvider>());
        pendin.addSession(new DelegatingCallback(callback) {
            // Passes each file to the file listener only the first time its id shows up.
            private HashSet<String> seenIds = new HashSet<>();

            @Override
            public void onTaskCompleted(Item baseTask) {
                BitmapProvider task = (BitmapProvider) baseTask;
                for (Book file : task.getFiles()) {
                    // seenIds belongs to this one callback, so the check covers repeated
                    // completions of the same job but not files from other startDownload calls.
                    if (!seenIds.contains(file.getId())) {
                        fileListener.add(file);
                        seenIds.add(file.getId());
                    }
                }
                // The caller is notified only after every new file has been added.
                super.onTaskCompleted(task);
            }
        });
        pendin.start(eventExecutor);
        return pendin;
    }

    /**
     * A step's progress outcome is the merge of a LoginDialogListener's verdict on that step and
     * the outcome from the caller's callback.
     */
    public PendingItem startDownload(List tasks, boolean isUrl, SessionItem singleCallback) {
        DelegatingCallback callback = new DelegatingCallback(singleCallback) {
            @Override
            public Outcome onTaskProgress(Item baseTask, Item.Step progress) {
                BitmapProvider task = (BitmapProvider) baseTask;
                // Casts the task and forwards it to the typed overload below. That overload is not
                // an override, so its super call resolves to DelegatingCallback's Item version.
                return onTaskProgress(task, progress);
            }

            public Outcome onTaskProgress(BitmapProvider task, Item.Step progress) {
                return BookItem.merge(new LoginDialogListener().evaluate(progress), super.onTaskProgress(task, progress));
            }
        };
        return createTask(tasks, isUrl, callback);
    }

    public DocumentStore getPrimaryStore() {
        return primaryStore;
    }

    public LoadCallback getSecondaryStore() {
        return secondaryStore;
    }

    public DownloadEntry getFileListener() {
        return fileListener;
    }

    /**
     * Does the same as remove, using this manager's own pair; a later getInstance for that pair
     * creates a new manager.
     */
    public void dispose() {
        remove(folder, fileName);
    }
}
