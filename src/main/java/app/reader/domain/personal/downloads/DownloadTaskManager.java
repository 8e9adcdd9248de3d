/*
 * Keeps one in-memory list of download tasks built from two back ends, DownloadManager file
 * records and DownloadStore entries, and routes user actions and back-end callbacks through it.
 * Construction loads and reconciles the list. After the app's pre-ready step, it stores three
 * intents and starts listening to AppConfig, whose settings decide which queued or deferred tasks
 * get posted to the main-thread handler. Back-end callbacks hop to the UI thread, update task
 * results, tell TaskListener2 listeners and rebuild the succeeded (id 1), failed (id 2) and
 * running (id 3) notifications. A one-second polling loop reports progress while any task runs.
 * The public getters filter the list into fresh arrays.
 */
package app.reader.domain.personal.downloads;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.download.task.BitmapProvider;
import app.download.task.DownloadFile;
import app.download.task.DownloadItem;
import app.download.task.DownloadManager;
import app.download.task.TaskCallback;
import app.download.task2.BaseTask;
import app.download.task2.BookTask;
import app.download.task2.DictType;
import app.download.task2.DownloadEntry;
import app.download.task2.DownloadStore;
import app.download.task2.DownloadTask2;
import app.download.task2.TaskListener2;
import app.download.task2.TaskParams;
import app.download.task2.TtsIntentService;
import app.download.task2.TtsPackTask;
import app.reader.domain.personal.prefs.PersonalPrefs;
import app.reader.ui.widget.ChoiceDialog;
import app.audio.menu.NotificationHelper;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.StringRes;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.common.util.UiThread;
import app.reader.util.CommonUtils;

/**
 * Acts both as the TaskCallback for the record store and as the owner of the task list;
 * getInstance() is how the pre-ready runnable and outside code reach the single object that
 * initialize() builds.
 */
public class DownloadTaskManager implements PlaybackControl, TaskCallback {
    /**
     * Filled only by initialize(); getInstance() casts whatever it holds to this class.
     */
    private static final SingletonHolder INSTANCE_HOLDER = new SingletonHolder();
    /**
     * Created once in registerSettingsListener() and kept, so the same listener object is the one
     * handed to AppConfig.
     */
    private AppConfig.ChangeListener settingsListener;
    /**
     * Newest tasks sit at the front because addTask and loadTasks use addFirst. Every query,
     * lookup and callback walks this list in that order, and the back-end item of a task is
     * matched by identity (task.item == file).
     */
    final LinkedList<DownloadTask2> tasks = new LinkedList<>();
    /**
     * Copy-on-write lets a listener add or remove listeners while notifyProgress or
     * notifyTaskChanged is iterating without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<TaskListener2> listeners = new CopyOnWriteArrayList<>();

    /**
     * Non-null exactly while a progress polling loop is scheduled; scheduleProgressUpdates() uses
     * null to mean that no loop exists yet.
     */
    Runnable progressTask = null;
    /**
     * Each update*Notification method returns at once while its intent is null, so no notification
     * is shown until the matching setter runs in the pre-ready runnable.
     */
    private Intent succeededIntent = null;
    private Intent failedIntent = null;
    private Intent runningIntent = null;
    private final Context context;
    private final DownloadStore downloadStore;
    private final DownloadManager recordStore;
    private final NotificationManager notificationManager;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes from postTaskList and restarts queued tasks that the current
            // settings or the task's network mode allow.
            if (msg.what == 0) {
                Collection<DownloadTask2> tasks = (Collection<DownloadTask2>) msg.obj;
                if (tasks.size() > 0) {
                    DownloadTask2 task = tasks.iterator().next();
                    // The collection is consumed as it goes, so a caller must not reuse a list it
                    // has posted; the dispatch methods always pass a freshly built one.
                    tasks.remove(task);

                    // The condition is checked again here, not only when the list was built,
                    // because settings or task state may have changed while the message waited.
                    if (task.isQueued() &&
                            (AppConfig.getInstance().isDownloadAllowed() || isAllowedOnNetwork(task))) {
                        retryTask(task);
                    }
                    // A delay of 0 still places the next step behind messages already queued,
                    // which keeps the handler from monopolising the main thread.
                    if (tasks.size() > 0) {
                        sendMessageDelayed(
                                DownloadTaskManager.this.handler.obtainMessage(0, tasks), 0);
                    }
                }
            } else if (msg.what == 1) {
                // Message 1 comes from postTaskUpdate and sends deferred tasks through resumeTask
                // while auto-transfer is on and the task's mode is not allowed on the network.
                Collection<DownloadTask2> tasks = (Collection<DownloadTask2>) msg.obj;
                if (tasks.size() > 0) {
                    DownloadTask2 task = tasks.iterator().next();
                    tasks.remove(task);

                    if (task.isDeferred() &&
                            AppConfig.getInstance().isAutoTransferEnabled() && !isAllowedOnNetwork(task)) {
                        resumeTask(task);
                    }
                    if (tasks.size() > 0) {
                        sendMessageDelayed(
                                DownloadTaskManager.this.handler.obtainMessage(1, tasks), 0);
                    }
                }
            }
        }
    };

    /**
     * Order matters: callbacks are registered first, the list is loaded, and only then is it
     * reconciled, because repairTaskStates() walks the loaded tasks.
     */
    protected DownloadTaskManager(
            Context context,
            DownloadStore downloadStore,
            DownloadManager recordStore,
            NotificationManager notificationManager
    ) {
        // The assert only fires when assertions are enabled; otherwise a null record store fails
        // at the addCallback call below.
        assert(recordStore != null);

        this.context = context;
        this.downloadStore = downloadStore;
        this.recordStore = recordStore;
        this.notificationManager = notificationManager;

        // Registers this object as the TaskCallback, so file-record events arrive in
        // onTaskUpdated, onTaskStatus and onTaskResult.
        this.recordStore.addCallback(this, null);
        this.downloadStore.addListener(this);
        // Must come before repairTaskStates(), which only sees the tasks loaded here.
        loadTasks();
        repairTaskStates();
        // Both intents are still null here, so these calls return at once; the notifications first
        // appear when the setters run in the runnable below.
        updateSucceededNotification();
        updateFailedNotification();

        // The runnable reaches the manager through getInstance(), not this, so it relies on
        // initialize() having stored the new object before the runnable runs.
        DkApp.get().runPreReady(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DownloadTaskManager.this.context,
                        DkApp.get().getMainActivityClass());
                intent.setAction(Strings.decode(""));
                intent.setData(Uri.parse(Strings.decode("")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each setter also rebuilds its notification immediately.
                DownloadTaskManager.getInstance().setSucceededIntent(intent);

                intent = new Intent(DownloadTaskManager.this.context, DkApp.get().getMainActivityClass());
                intent.setAction(Strings.decode(""));
                intent.setData(Uri.parse(Strings.decode("")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DownloadTaskManager.getInstance().setFailedIntent(intent);

                intent = new Intent(DownloadTaskManager.this.context, DkApp.get().getMainActivityClass());
                intent.setAction(Strings.decode(""));
                intent.setData(Uri.parse(Strings.decode("")));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DownloadTaskManager.getInstance().setRunningIntent(intent);

                // Runs after the three intents are set, so the settings dispatch it triggers can
                // already update notifications.
                registerSettingsListener();
            }
        });
    }

    /**
     * Picks queued tasks that isAllowedOnNetwork accepts and hands them to handler message 0,
     * which restarts them one at a time after checking again.
     */
    private void dispatchTransferTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isQueued() && isAllowedOnNetwork(task)) {
                tasks.add(task);
            }
        }
        postTaskList(tasks);
    }

    /**
     * Picks every queued task regardless of network mode. Message 0 still restarts each one only
     * if downloads are allowed or its mode fits the network.
     */
    private void dispatchCompletedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isQueued()) {
                tasks.add(task);
            }
        }
        postTaskList(tasks);
    }

    /**
     * Picks deferred tasks whose mode is not allowed on the network and posts them as message 1,
     * which passes them to resumeTask.
     */
    private void dispatchDeferredTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isDeferred() && !isAllowedOnNetwork(task)) {
                tasks.add(task);
            }
        }
        postTaskUpdate(tasks);
    }

    /**
     * Building the object here runs all the constructor's side effects: callback registration,
     * loading, state repair and the deferred pre-ready work.
     */
    public static void initialize(Context context, DownloadStore downloadStore, DownloadManager recordStore, NotificationManager notificationManager) {
        INSTANCE_HOLDER.set(new DownloadTaskManager(context, downloadStore, recordStore, notificationManager));
    }

    /**
     * Downloads allowed: all queued tasks are offered for restart. Otherwise, with auto-transfer
     * on, deferred tasks are handled first, then queued tasks that are allowed on the network.
     * With neither setting on, nothing is posted.
     */
    private void onSettingsChanged(AppConfig object) {
        if (object.isDownloadAllowed()) {
            dispatchCompletedTasks();
        } else if (object.isAutoTransferEnabled()) {
            dispatchDeferredTasks();
            dispatchTransferTasks();
        }
    }

    /**
     * Extracts the downloaded archive into its own directory and then deletes the archive whatever
     * the extraction gave; only the extraction result is returned, so a failed delete does not
     * count as an error.
     */
    private boolean deleteTempFile(DownloadFile file) {
        String uriForKind = file.getKind();
        // The kind is checked only by this assert and is otherwise unused here.
        assert(uriForKind != null);

        String uriString = Uri.parse(file.getUri()).getPath();
        File targetFile = new File(uriString);
        boolean result = ReaderUtils.unzipFile(targetFile, targetFile.getParentFile());
        targetFile.delete();
        return result;
    }

    /**
     * Turns a finished download into its final file. The target path is the temporary path minus
     * its last four characters; for a 20-character temp path, the target is the first 16
     * characters.
     */
    private boolean finishTempFile(DownloadFile file) {
        String kind = file.getKind();
        assert(kind != null);

        String tempPath = Uri.parse(file.getUri()).getPath();
        // A path shorter than four characters makes substring throw; resultFor catches that and
        // reports DOWNLOAD_FAILED.
        String targetPath = tempPath.substring(0, tempPath.length() - 4);
        File tempFile = new File(tempPath);
        File targetFile = new File(targetPath);
        boolean result;

        // Kinds are compared against fixed strings from Strings.decode. The first two branches and
        // the final fallback all rename the file in place.
        if (kind.equals(Strings.decode(""))) {
            result = tempFile.renameTo(targetFile);
        } else if (kind.equals(Strings.decode(""))) {
            result = tempFile.renameTo(targetFile);
        } else if (kind.equals(Strings.decode("")) ||
                kind.equals(Strings.decode("")) ||
                kind.equals(Strings.decode("")) ||
                kind.equals(Strings.decode("")) ||
                kind.equals(Strings.decode(""))) {
            // These kinds are archives: they are extracted next to the temp file, and success
            // means the target path now exists. The temp file is deleted only on success, so on
            // failure it stays for inspection or retry.
            ReaderUtils.unzipFile(tempFile, tempFile.getParentFile());
            result = targetFile.exists();
            if (result) {
                tempFile.delete();
            }
        } else {
            result = tempFile.renameTo(targetFile);
        }

        // Only on success does the record learn its final path, so a failed rename leaves the file
        // pointing at the temporary location.
        if (result) {
            file.setPath(Uri.parse(targetPath).toString());
        }
        return result;
    }

    /**
     * Transfer mode is always allowed. Default mode is allowed only while
     * getIsOnlyWifiUploadDownload() is false. Any other mode is never allowed.
     */
    private boolean isAllowedOnNetwork(DownloadTask2 task) {
        return task.getPendingItem().mode == ChoiceDialog.Style.Transfer ||
                ((task.getPendingItem().mode == ChoiceDialog.Style.Default &&
                        !ReaderEnv.get().getIsOnlyWifiUploadDownload()));
    }

    /**
     * Every change path (add, resume, pause, cancel, retry, remove) still calls this, so giving it
     * a body affects all of them at once.
     */
    private void refreshTask(DownloadTask2 task, boolean force) {
        // Intentionally does nothing.
    }

    /**
     * The polling loop calls this once per running task each second, and every call rebuilds the
     * running notification too.
     */
    final void notifyProgress(DownloadTask2 task) {
        for (TaskListener2 listener : listeners) {
            listener.onTaskRunning(task);
        }

        updateRunningNotification();
    }

    /**
     * Rebuilds all three notifications, because one status change can move a task between the
     * running, succeeded and failed sets.
     */
    private void notifyTaskChanged(DownloadTask2 task) {
        for (TaskListener2 listener : listeners) {
            listener.onTaskStatusChanged(task);
        }

        updateSucceededNotification();
        updateFailedNotification();
        updateRunningNotification();
    }

    /**
     * Maps a back-end result to a ResultCode and, for successful file records, finishes the file
     * on disk, so this can rename, extract or delete files. A successful DownloadEntry gives OK.
     * Any non-success gives DOWNLOAD_FAILED, and so does anything thrown on the way.
     */
    private DownloadTask2.ResultCode resultFor(DownloadItem file, DownloadItem.TaskResult taskResult) {
        DownloadTask2.ResultCode resultCode;
        try {
            if (taskResult == DownloadItem.TaskResult.SUCCEEDED) {
                if (file instanceof DownloadFile) {
                    DownloadFile downloadFile = (DownloadFile) file;
                    String kind = downloadFile.getKind();
                    // A file record whose kind equals this fixed string gets no file handling and
                    // ends as URI_EXPIRED.
                    if (!kind.equals(Strings.decode(""))) {
                        DownloadTask2 task = null;
                        // The owning task is found by identity; if no task holds this item, task
                        // stays null, and the exception from the next line is caught as
                        // DOWNLOAD_FAILED.
                        for (DownloadTask2 downloadTask2 : tasks) {
                            if (downloadTask2.item == file) {
                                task = downloadTask2;
                                break;
                            }
                        }
                        // Plugins and TTS packs are archives to extract in place. Every other type
                        // goes through finishTempFile's kind-based rename or extraction.
                        DictType dictType = task.getPendingItem().getType();
                        if (dictType == DictType.PLUGIN || dictType == DictType.TTS_PACK) {
                            return deleteTempFile(downloadFile) ?
                                    DownloadTask2.ResultCode.OK :
                                    DownloadTask2.ResultCode.DECODE_ERROR;
                        } else {
                            return finishTempFile(downloadFile) ?
                                    DownloadTask2.ResultCode.OK :
                                    DownloadTask2.ResultCode.DECODE_ERROR;
                        }
                    }
                    resultCode = DownloadTask2.ResultCode.URI_EXPIRED;
                } else {
                    // DownloadEntry.
                    resultCode = DownloadTask2.ResultCode.OK;
                }
            } else {
                resultCode = DownloadTask2.ResultCode.DOWNLOAD_FAILED;
            }
        } catch (Exception | Error e) {
            resultCode = DownloadTask2.ResultCode.DOWNLOAD_FAILED;
        }
        return resultCode;
    }

    /**
     * Applies the current settings once right away, then listens for changes. In the code here,
     * only the pre-ready runnable calls this.
     */
    private void registerSettingsListener() {
        onSettingsChanged(AppConfig.getInstance());
        if (settingsListener == null) {
            settingsListener = new AppConfig.ChangeListener() {
                @Override
                public void onChanged(AppConfig object) {
                    DownloadTaskManager.this.onSettingsChanged(object);
                }
            };
        }
        AppConfig.getInstance().addListener(this.settingsListener);
    }

    /**
     * Shows the finished, non-hidden tasks under id 1 and cancels that id when there are none.
     * succeededIntent only acts as a gate here; the notification's own intents target
     * TtsIntentService.
     */
    private void updateSucceededNotification() {
        if (succeededIntent == null) {
            return;
        }

        DownloadTask2[] completedTasks = getCompletedTasks();
        if (completedTasks.length < 1) {
            notificationManager.cancel(Strings.decode(""), 1);
            return;
        }

        // Passing false sorts by descending priority, so the highest-priority names lead the
        // title.
        sortTasks(completedTasks, false);
        String contentTitle = buildTaskTitles(completedTasks);
        String ticker = String.format(context
                        .getString(StringRes.personal__succeeded_download_tasks_view__ticker),
                contentTitle);
        String contentText = context
                .getString(StringRes.personal__succeeded_download_tasks_view__detail);

        NotificationCompat.Builder notificationBuilder =
                NotificationHelper.createNotificationBuilder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(DrawableIds.personal__succeeded_download_tasks_view__icon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        // Request code 0 is shared, but the content and delete intents carry different actions, so
        // Intent.filterEquals keeps their PendingIntents apart and FLAG_UPDATE_CURRENT does not
        // merge them.
        notificationBuilder.setContentIntent(PendingIntent.getService(
                context, 0,
                new Intent(
                        context,
                        TtsIntentService.class).setAction(
                        Strings.decode("")),
                PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder.setDeleteIntent(PendingIntent.getService(
                context, 0,
                new Intent(
                        context,
                        TtsIntentService.class).setAction(
                        Strings.decode("")),
                PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = notificationBuilder.build();
        notificationManager.notify(Strings.decode(""), 1,
                notification);
    }

    /**
     * Same pattern as the succeeded notification, but built from failed, non-hidden tasks under id
     * 2.
     */
    private void updateFailedNotification() {
        if (failedIntent == null) {
            return;
        }

        DownloadTask2[] failedTasks = getFailedTasks();
        if (failedTasks.length < 1) {
            notificationManager.cancel(Strings.decode(""), 2);
            return;
        }

        sortTasks(failedTasks, false);
        String contentTitle = buildTaskTitles(failedTasks);
        String ticker = String.format(context
                        .getString(StringRes.personal__failed_download_tasks_view__ticker),
                contentTitle);
        String contentText = context
                .getString(StringRes.personal__failed_download_tasks_view__detail);

        NotificationCompat.Builder notificationBuilder =
                NotificationHelper.createNotificationBuilder(context);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSmallIcon(DrawableIds.personal__failed_download_tasks_view__icon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setDeleteIntent(PendingIntent.getService(
                context, 0,
                new Intent(
                        context,
                        TtsIntentService.class).setAction(
                        Strings.decode("")),
                PendingIntent.FLAG_UPDATE_CURRENT));

        notificationBuilder.setContentIntent(PendingIntent.getService(
                context, 0,
                new Intent(
                        context,
                        TtsIntentService.class).setAction(
                        Strings.decode("")),
                PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = notificationBuilder.build();
        notificationManager.notify(Strings.decode(""), 2, notification);
    }

    /**
     * Lists running tasks under id 3. The progress figures, however, come from every unfinished
     * task, not just the running ones.
     */
    private void updateRunningNotification() {
        if (runningIntent == null) {
            return;
        }

        DownloadTask2[] runningTasks = getRunningTasks();
        if (runningTasks.length < 1) {
            notificationManager.cancel(Strings.decode(""), 3);
            return;
        }

        sortTasks(runningTasks, false);

        // Each unfinished task weighs equally: two tasks at progress 30 and 90 give 0.5*30 +
        // 0.5*90 = 60. With no unfinished tasks the loop is skipped and the value stays 0, so
        // there is no division by zero. The result is clamped to 0–100.
        float percentage = 0.0f;
        long downloadedSize = 0;

        DownloadTask2[] unfinishedTasks = getUnfinishedTasks();
        for (DownloadTask2 task2 : unfinishedTasks) {
            percentage += (1.f / unfinishedTasks.length) * task2.getProgress();
            // Sums bytes across every unfinished task, including paused and failed ones.
            downloadedSize += task2.getDownloadedSize();
        }
        percentage = Math.max(0.f, Math.min(percentage, 100.f));

        String contentTitle = buildTaskTitles(runningTasks);
        String ticker = String.format(context
                .getString(StringRes.personal__running_download_tasks_view__ticker), contentTitle);
        String contentText = String.format(context
                .getString(StringRes.personal__running_download_tasks_view__detail),
                CommonUtils.formatFileSize(downloadedSize), percentage);

        NotificationCompat.Builder notificationBuilder =
                NotificationHelper.createNotificationBuilder(context);
        notificationBuilder.setSmallIcon(DrawableIds.personal__running_download_tasks_view__icon);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setTicker(ticker);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(PendingIntent.getService(
                context, 0,
                new Intent(
                        context,
                        TtsIntentService.class).setAction(
                        Strings.decode("")),
                PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = notificationBuilder.build();
        // Unlike the other two, this notification is not auto-cancelled, and it is removed only by
        // the cancel call above once nothing is running.
        notification.flags |= Notification.FLAG_ONGOING_EVENT; // Not cancelable
        notificationManager.notify(Strings.decode(""), 3,
                notification);
    }

    /**
     * Joins task names with the localized comma. Book names are wrapped in title marks, TTS packs
     * get a prefix and anything else is used as is; for a book "A" and a plain task "B", the
     * result is marks(A), a comma, then B.
     */
    private String buildTaskTitles(DownloadTask2[] tasks) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tasks.length; ++i) {
            BaseTask task = tasks[i].getPendingItem();
            if (i > 0) {
                builder.append(context.getResources()
                        .getString(StringRes.general__shared__comma));
            }
            if (task instanceof BookTask) {
                builder.append(String.format(context.getResources()
                                .getString(StringRes.general__shared__book_title_marks),
                        task.getName()));
            } else if (task instanceof TtsPackTask) {
                builder.append(
                        String.format(
                                context.getString(StringRes.reading__tts_notification_view__prefix),
                                task.getName())
                );
            } else {
                builder.append(task.getName());
            }
        }
        return builder.toString();
    }

    /**
     * Reconciles each task's result with its back-end item after loading, for items whose source
     * key matches. A back-end failure becomes DOWNLOAD_FAILED, and a back-end success runs
     * resultFor, which may finish files on disk during construction.
     */
    private void repairTaskStates() {
        for (DownloadTask2 task : this.tasks) {
            if (!task.item.getSourceKey().equals(Strings.decode(""))) {
                continue;
            }
            if (!task.isFailed() && task.item.getResult() ==
                    DownloadItem.TaskResult.FAILED) {
                task.setResult(DownloadTask2.ResultCode.DOWNLOAD_FAILED);
            } else if (!task.isSucceeded() && task.item.getResult() ==
                    DownloadItem.TaskResult.SUCCEEDED) {
                task.setResult(this.resultFor(task.item, DownloadItem.TaskResult.SUCCEEDED));
            }
        }
    }

    public static DownloadTaskManager getInstance() {
        return (DownloadTaskManager) INSTANCE_HOLDER.get();
    }

    /**
     * Pairs with handler message 0; the collection is consumed by the handler.
     */
    private void postTaskList(Collection<DownloadTask2> tasks) {
        this.handler.sendMessageDelayed(this.handler.obtainMessage(0, tasks), 0);
    }

    /**
     * Book tasks with a voice become DownloadStore entries holding the book's JSON and are started
     * at once. Everything else becomes a file record built by buildEntry and restarted in the
     * record store. Either way the new task goes to the front of the list.
     */
    public DownloadTask2 addTask(TaskParams params) {
        assert(params != null);

        DownloadTask2 task;
        if (params.baseTask instanceof BookTask &&
                ((BookTask) params.baseTask).voice != null) {
            BookTask book = (BookTask) params.baseTask;
            JSONObject data = new JSONObject();
            try {

                // A failure here trips only the assert, so with assertions off the entry is
                // created with whatever data was put.
                data.put(Strings.decode(""), book.toJson());
            } catch (Exception e) {
                assert(false);
            }
            DownloadEntry entry = downloadStore.createEntry(Strings.decode(""), params.name,
                    book.voice.getUrl(), data);
            task = DownloadTask2.fromEntry(entry);
            if (task != null) {
                tasks.addFirst(task);
                downloadStore.startEntry(entry);
            }
        } else {
            BitmapProvider request = buildEntry(params);
            DownloadFile file = recordStore.addTask(request);
            task = DownloadTask2.fromFile(file);
            if (task != null) {
                tasks.addFirst(task);
                recordStore.restartTask(file);
            }
        }
        refreshTask(task, true);

        // Same auto-transfer rule as the handler's message 1, applied to the new task immediately.
        if (AppConfig.getInstance().isAutoTransferEnabled() && !isAllowedOnNetwork(task)) {
            resumeTask(task);
        }

        return task;
    }

    /**
     * The asserts only document required fields. The file name gets a fixed suffix and the kind a
     * fixed string, the same kind loadTasks later queries by, and extra carries the base task as
     * JSON so the task can be rebuilt from the record.
     */
    private BitmapProvider buildEntry(TaskParams params) {
        assert(params.savePath != null);
        assert(params.name != null);
        assert(params.url != null);
        assert(params.baseTask != null);

        BitmapProvider entry = new BitmapProvider();
        entry.url = params.url;
        entry.savePath = params.savePath;
        entry.fileName = params.name + Strings.decode("");
        entry.mimeType = params.mimeType;
        entry.kind = Strings.decode("");

        JSONObject data = new JSONObject();
        try {

            data.put(Strings.decode(""), params.baseTask.toJson());
        } catch (Exception e) {
            assert(false);
        }
        entry.extra = data.toString();

        return entry;
    }

    /**
     * Because of addFirst, the list ends up reversed, with entries ahead of file records: files
     * F1, F2 and entry E1 give E1, F2, F1. Items the factories cannot turn into a task (null) are
     * skipped.
     */
    private void loadTasks() {
        for (DownloadFile file : recordStore.findTasksByKind(Strings.decode(""))) {
            DownloadTask2 task = DownloadTask2.fromFile(file);
            if (task != null) {
                tasks.addFirst(task);
            }
        }

        DownloadEntry[] downloadEntries = this.downloadStore.queryEntries(Strings.decode(""));
        for (DownloadEntry entry : downloadEntries) {
            DownloadTask2 task = DownloadTask2.fromEntry(entry);
            if (task != null) {
                tasks.addFirst(task);
            }
        }
    }

    /**
     * Each getter returns a new array in list order, so callers such as sortTasks can reorder it
     * without touching the shared list.
     */
    public DownloadTask2[] getRunningTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isRunning()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Covers every task not yet succeeded, which includes failed and idle ones, and is what the
     * running notification averages over.
     */
    public DownloadTask2[] getUnfinishedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (!task.isSucceeded()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    public DownloadTask2[] getCompletedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isFinished() && !task.isHidden()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Unlike getFailedTasks, hidden tasks are included; retryFailed uses this one.
     */
    public DownloadTask2[] getAllFailedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isFailed()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    public DownloadTask2[] getFinishedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isFinished()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    public DownloadTask2[] getFailedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isFailed() && !task.isHidden()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Selects tasks that are both removed and hidden; clearPausedTasks deletes exactly this set.
     */
    public DownloadTask2[] getPausedTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isRemoved() && task.isHidden()) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Returns finished, non-removed FONT tasks. For each match it also syncs a READING preference
     * with the PersonalPrefs state: at the default state it writes true only if the pref already
     * reads true, and off the default state it writes false. Every write is committed, so several
     * font tasks mean several commits.
     */
    public DownloadTask2[] getFontTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();

        for (DownloadTask2 task : this.tasks) {
            if (task.isRemoved()) {
                continue;
            }
            if (!task.isFinished()) {
                continue;
            }
            if (task.getPendingItem().getType() != DictType.FONT) {
                continue;
            }

            tasks.addLast(task);

            PersonalPrefs.PrefState prefState = PersonalPrefs.get().getState();
            if (prefState.value == prefState.defaultValue &&
                    ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.READING,
                            Strings.decode(""), false)) {

                ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING,
                        Strings.decode(""), true);
                ReaderEnv.get().commitPrefs();
            } else if (prefState.value != prefState.defaultValue) {

                ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING,
                        Strings.decode(""), false);
                ReaderEnv.get().commitPrefs();
            }

        }

        return tasks.toArray(new DownloadTask2[0]);
    }

    public DownloadTask2[] getDictTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isRemoved()) {
                continue;
            }
            if (!task.isFinished()) {
                continue;
            }
            if (task.getPendingItem().getType() == DictType.DICT) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Includes book tasks in any status, finished or not, as long as they are not removed.
     */
    public DownloadTask2[] getBookTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isRemoved()) {
                continue;
            }
            if (task.getPendingItem() instanceof BookTask) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    public DownloadTask2[] getTtsTasks() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isRemoved()) {
                continue;
            }
            if (task.getPendingItem() instanceof TtsPackTask) {
                tasks.addLast(task);
            }
        }
        return tasks.toArray(new DownloadTask2[0]);
    }

    /**
     * Returns a new, mutable list of TTS-pack tasks that have not succeeded; removed tasks are not
     * filtered out here.
     */
    public LinkedList<DownloadTask2> getTtsTaskList() {
        LinkedList<DownloadTask2> tasks = new LinkedList<>();
        for (DownloadTask2 task : this.tasks) {
            if (task.isSucceeded()) {
                continue;
            }
            if (task.getPendingItem() instanceof TtsPackTask) {
                tasks.addLast(task);
            }
        }
        return tasks;
    }

    /**
     * Returns the first non-removed match in list order, newest first, or null.
     */
    public DownloadTask2 findTaskById(String id) {
        for (DownloadTask2 task : this.tasks) {
            if (!task.isRemoved() && task.getKey().equals(id)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Only BookTask items are compared, by their key field; other tasks never match.
     */
    public DownloadTask2 findTaskByKey(String key) {
        for (DownloadTask2 task : this.tasks) {
            if (!task.isRemoved() && task.getPendingItem() instanceof BookTask &&
                    ((BookTask) task.getPendingItem()).key.equals(key)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Passing null leaves any existing notification on screen, because the update then returns
     * before cancelling or rebuilding.
     */
    public void setSucceededIntent(Intent succeededIntent) {
        this.succeededIntent = succeededIntent;
        updateSucceededNotification();
    }

    public Intent getSucceededIntent() {
        return succeededIntent;
    }

    public void setFailedIntent(Intent failedIntent) {
        this.failedIntent = failedIntent;
        updateFailedNotification();
    }

    public Intent getFailedIntent() {
        return failedIntent;
    }

    public void setRunningIntent(Intent runningIntent) {
        this.runningIntent = runningIntent;
        updateRunningNotification();
    }

    public Intent getRunningIntent() {
        return runningIntent;
    }

    /**
     * Record-store callbacks may come from any thread; work is moved to the UI thread, which also
     * keeps progressTask on one thread.
     */
    @Override
    public void onTaskUpdated(DownloadItem file) {
        if (!file.getSourceKey().equals(Strings.decode(""))) {
            return;
        }

        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleProgressUpdates();
            }
        });
    }

    @Override
    public void onTaskStatus(final DownloadItem file, DownloadItem.TaskStatus taskStatus) {
        if (!file.getSourceKey().equals(Strings.decode(""))) {
            return;
        }

        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (DownloadTask2 task : tasks) {
                    if (task.item == file) {
                        notifyTaskChanged(task);
                        break;
                    }
                }
                scheduleProgressUpdates();
            }
        });
    }

    @Override
    public void onTaskResult(final DownloadItem file,
                             DownloadItem.TaskResult taskResult) {
        if (!file.getSourceKey().equals(Strings.decode(""))) {
            return;
        }

        // resultFor runs here on the callback's thread, before the hop, so any renaming or
        // extraction happens off the UI thread. UNFINISHED maps to NONE, which keeps the task's
        // result but still notifies listeners.
        final DownloadTask2.ResultCode resultCode = taskResult == DownloadItem.TaskResult.UNFINISHED ?
                DownloadTask2.ResultCode.NONE : this.resultFor(file, taskResult);

        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (DownloadTask2 task : tasks) {
                    if (task.item == file) {
                        if (resultCode != DownloadTask2.ResultCode.NONE) {
                            task.setResult(resultCode);
                        }
                        notifyTaskChanged(task);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Starts at most one loop: while progressTask is non-null, further calls do nothing. The loop
     * reports each running task and reposts itself every 1000 ms, and stops and clears the field
     * on the first pass that finds no running task.
     */
    private void scheduleProgressUpdates() {
        if (progressTask == null) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    boolean taskRunning = false;
                    for (DownloadTask2 task : tasks) {
                        if (task.isRunning()) {
                            taskRunning = true;
                            notifyProgress(task);
                        }
                    }
                    if (taskRunning) {
                        UiThread.postDelayed(this, 1000);
                    } else {
                        // Drops any copy of the runnable still queued before clearing the field,
                        // so a later call can start a fresh loop.
                        UiThread.handler().removeCallbacks(progressTask);
                        progressTask = null;
                    }
                }
            };
            UiThread.post(progressTask);
        }
    }

    /**
     * The assert documents that listeners must not be null; with assertions off,
     * CopyOnWriteArrayList would accept a null and fail later during dispatch.
     */
    public void addListener(TaskListener2 listener) {
        assert(listener != null);

        this.listeners.add(listener);
    }

    public void removeListener(TaskListener2 listener) {
        assert(listener != null);

        this.listeners.remove(listener);
    }

    /**
     * Sorts the array in place by item priority, descending when ascending is false: priorities 1,
     * 5, 3 become 5, 3, 1. Arrays.sort on objects is stable, so equal priorities keep their list
     * order.
     */
    public void sortTasks(DownloadTask2[] downloadTasks, final boolean ascending) {
        Arrays.sort(downloadTasks, new Comparator() {

            public int compareTasks(DownloadTask2 lhs, DownloadTask2 rhs) {
                int result;
                if (lhs.item.getPriority() > rhs.item.getPriority()) {
                    result = 1;
                } else if (lhs.item.getPriority() < rhs.item.getPriority()) {
                    result = -1;
                } else {
                    result = 0;
                }
                return !ascending ? -result :
                        result;
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareTasks((DownloadTask2) o, (DownloadTask2) o1);
            }
        });
    }

    /**
     * Reached from the auto-transfer path. File records go to recordStore.pauseTask, and entries
     * go to updateEntry with false, the opposite flag from pauseTask below.
     */
    private void resumeTask(DownloadTask2 task) {
        if (task.item instanceof DownloadFile) {
            this.recordStore.pauseTask((DownloadFile) task.item);
        } else {
            this.downloadStore.updateEntry((DownloadEntry) task.item, false);
        }

        refreshTask(task, true);
    }

    private void postTaskUpdate(Collection<DownloadTask2> tasks) {
        this.handler.sendMessageDelayed(this.handler.obtainMessage(1, tasks), 0);
    }

    /**
     * Acts on the task object only (task.pause()); the back-end stores are not called directly,
     * and removed tasks are ignored.
     */
    public void cancelTask(DownloadTask2 task) {
        assert(task != null);

        if (!task.isRemoved()) {
            task.pause();

            refreshTask(task, true);
        }
    }

    public void cancelTasks(DownloadTask2[] tasks) {
        assert(tasks != null);

        for (DownloadTask2 task : tasks) {
            cancelTask(task);
        }
    }

    /**
     * File records are stopped in the record store; entries are updated with true.
     */
    public void pauseTask(DownloadTask2 task) {
        if (task.item instanceof DownloadFile) {
            this.recordStore.stopTask((DownloadFile) task.item);
        } else {
            this.downloadStore.updateEntry((DownloadEntry) task.item, true);
        }

        refreshTask(task, true);
    }

    public void pauseAll(Collection<DownloadTask2> tasks) {
        for (DownloadTask2 task : tasks) {
            pauseTask(task);
        }
    }

    /**
     * Finished tasks and tasks whose result is DECODE_ERROR or URI_EXPIRED are left alone. Only
     * tasks that are neither pending nor running are reset to NONE and restarted in their back
     * end, and then the auto-transfer rule may send them on to resumeTask.
     */
    public void retryTask(DownloadTask2 task) {
        assert(task != null);

        if (task.isFinished()) {
            return;
        }
        if (task.getResultCode() != DownloadTask2.ResultCode.DECODE_ERROR &&
                task.getResultCode() != DownloadTask2.ResultCode.URI_EXPIRED) {
            if (!task.isPending() && !task.isRunning()) {
                task.setResult(DownloadTask2.ResultCode.NONE);
                if (task.item instanceof DownloadFile) {
                    this.recordStore.restartTask((DownloadFile) task.item);
                } else {
                    this.downloadStore.startEntry((DownloadEntry) task.item);
                }
                refreshTask(task, true);

                if (AppConfig.getInstance().isAutoTransferEnabled() && !isAllowedOnNetwork(task)) {
                    resumeTask(task);
                }
            }
        }
    }

    /**
     * Pauses first, deletes the partial file only while the task is unfinished, drops the task
     * from the list and then removes its back-end record, so finished downloads keep their files.
     */
    public void removeTask(DownloadTask2 task) {
        assert(task != null);

        this.pauseTask(task);

        if (!task.isFinished()) {
            // The partial file's location is the task key plus a fixed suffix, read as a URI path.
            String uri = task.getKey() + Strings.decode("");
            String localPath = Uri.parse(uri).getPath();
            new File(localPath).delete();
        }

        this.tasks.remove(task);

        if (task.item instanceof DownloadFile) {
            this.recordStore.removeTask((DownloadFile) task.item);
        } else {
            this.downloadStore.removeEntry((DownloadEntry) task.item);
        }

        refreshTask(task, true);
    }

    public void removeTasks(final DownloadTask2[] tasks) {
        assert(tasks != null);

        for (DownloadTask2 task : tasks) {
            removeTask(task);
        }
    }

    /**
     * Removes the removed-and-hidden set from both the list and the back ends.
     */
    public void clearPausedTasks() {
        DownloadTask2[] pausedTasks = getPausedTasks();

        removeTasks(pausedTasks);
    }

    /**
     * Calls each task's own retry() instead of retryTask, so the filters in retryTask do not
     * apply, and only the succeeded notification is rebuilt.
     */
    public void retryCompleted() {
        DownloadTask2[] completedTasks = getFinishedTasks();

        for (DownloadTask2 task : completedTasks) {
            task.retry();
        }
        updateSucceededNotification();
    }

    /**
     * Runs through retryTask, so finished, busy and DECODE_ERROR or URI_EXPIRED tasks in the
     * collection are skipped.
     */
    public void resumeAll(Collection<DownloadTask2> tasks) {

        for (DownloadTask2 task : tasks) {
            retryTask(task);
        }
    }

    /**
     * Includes hidden failed tasks, and calls retry() on each task directly, before rebuilding
     * only the failed notification.
     */
    public void retryFailed() {
        DownloadTask2[] failedTasks = getAllFailedTasks();
        for (DownloadTask2 task : failedTasks) {
            task.retry();
        }
        updateFailedNotification();
    }

}
