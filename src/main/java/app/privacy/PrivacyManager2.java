/*
 * Keeps the user's privacy consent state in a process-wide singleton created by init. While
 * consent is missing, the constructor chains a handler that writes uncaught crashes to a local log
 * file. After consent, it gathers those logs and uploads them. checkPrivacyAgreed shows one
 * agreement dialog at a time on the UI thread and stores the caller's callback;
 * PrivacyDialogListener and its runnables later read that callback and the dialog field. The
 * manager also watches activity and app running-state changes, reporting foreground and background
 * events while the dialog is showing. Every network report is a PrivacySession sharing one request
 * queue name.
 */
package app.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.BufferedReader;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import miuipub.os.SystemProperties;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.RequestOptions;
import app.http.RequestOptions.RequestOptionsBuilder;
import app.http.SessionTask;
import app.ui.welcome.LoginPrivacyPrompt;
import app.ui.welcome.AccountPrivacyLoginDialog;
import app.ui.welcome.AgreementDialog;
import app.ui.welcome.DialogListener;
import app.ui.welcome.LinkTextProvider;
import app.ui.welcome.WelcomeAgreementDialog;
import app.ui.welcome.WelcomePrivacyPrompt;
import app.api.book.StatUploader;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.reader.core.log.CrashLogger;
import app.reader.core.log.LogLevel;
import app.reader.core.lifecycle.ActivityCallbacks;
import app.reader.core.lifecycle.AppState;
import app.reader.core.util.AndroidCompat;
import app.reader.common.util.UiThread;
import app.privacy.storage.io.FileUtils;

public class PrivacyManager2 implements AppState.RunningStateListener, ActivityCallbacks {
     /**
      * Created or replaced only by init. getInstance returns null until init has run.
      */
     protected static PrivacyManager2 instance;
     private final DkApp app;
     private final SharedPreferences prefs;
     /**
      * Also read by the crash handler at the moment a crash happens. After agree(), crashes stop
      * being logged locally without removing the handler.
      */
     private boolean privacyAgreed = false;
     /**
      * Concurrent queues let listeners be added or removed while agree() or notifyDialogShow
      * iterates. Their iterators are weakly consistent and never throw
      * ConcurrentModificationException.
      */
     private ConcurrentLinkedQueue<PrivacyAgreedListener> agreedListeners = new ConcurrentLinkedQueue<>();
     private ConcurrentLinkedQueue<PrivacyDialogShowListener> dialogShowListeners = new ConcurrentLinkedQueue<>();
     /**
      * Package-private so that PrivacyDialogListener can clear it on dismiss. While it is
      * non-null, checkPrivacyAgreed will not open a second dialog.
      */
     AgreementDialog dialog = null;
     /**
      * Holds the most recent callback given to checkPrivacyAgreed. The dialog runnables answer
      * whichever callback is stored when they run.
      */
     PrivacyCallback callback = null;

    private PrivacyManager2(DkApp app) {
        this.app = app;
        prefs = app.getSharedPreferences(Strings.lookup(""), Context.MODE_PRIVATE);
        // The stored flag wins. The ignore setting or a confirmed web access is used only when no
        // value has been saved yet.
        privacyAgreed = prefs.getBoolean(Strings.lookup(""), ReaderEnv.ignorePrivacyDialog(app) ||app.isWebAccessConfirmed());
        if (privacyAgreed) {
            // Writes true back so the stored value is used on later launches, even when consent
            // came from the default.
            savePrivacyAgreed();
            uploadPendingReports();
        } else {
            // Until the user agrees, crashes are only written to a local log file
            CrashLogger logger = new CrashLogger();
            logger.setLogFile(app.getLogFile(Strings.lookup("")));
            // The current handler is captured before being replaced, so the normal crash behavior
            // still runs after local logging.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    if (!privacyAgreed) {
                        logger.log(LogLevel.DISASTER, Strings.lookup(""), Strings.lookup(""), ex);
                    }
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        }
        app.addActivityLifecycleMonitor(this);
        app.addOnRunningStateChangedListener(this);
    }

    /**
     * Wraps one report's text with device model, OS release, a system property on MIUI only, app
     * version code, channel and a timestamp. Any failure, such as getPackageInfo throwing, yields
     * an empty object. collectPendingReports treats an empty object as a file to keep.
     */
    private JSONObject buildReportJson(String data) {
         try {
             JSONObject json = new JSONObject();
             json.put(Strings.lookup(""), Build.MODEL);
             json.put(Strings.lookup(""), Build.VERSION.RELEASE);
             if (AndroidCompat.isMiui()) {
                 json.put(Strings.lookup(""), SystemProperties.get(Strings.lookup(""), ""));
             }
             json.put(Strings.lookup(""), app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode);
             json.put(Strings.lookup(""), ReaderUtils.getAppChannel(app));
             json.put(Strings.lookup(""), data);
             json.put(Strings.lookup(""), System.currentTimeMillis());
             return json;
         }
         catch (Throwable t) {
             return new JSONObject();
         }
    }

    /**
     * Returns true only when a connectivity service exists and its active network is both
     * available and connected.
     */
    private boolean isNetworkAvailable () {
         ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Strings.lookup(""));
         if (cm == null) {
             return false;
         }
         NetworkInfo networkInfo = cm.getActiveNetworkInfo();
         if (networkInfo == null) {
             return false;
         }
         return networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * Creates a new instance only when none exists or it belongs to a different app object.
     * Repeated calls with the same app keep the existing instance.
     */
    public static void init(DkApp app) {
         if (instance == null || instance.app != app) {
             instance = new PrivacyManager2(app);
         }
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences see the value right
     * away.
     */
    private void savePrivacyAgreed() {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putBoolean(Strings.lookup(""), true);
         editor.apply();
    }

    private void reportBackground(String source) {
         new ReportBackgroundSession(this, source).open();
    }

    public static PrivacyManager2 getInstance() {
         return instance;
    }

    private DialogListener createDialogListener(String source) {
         return new PrivacyDialogListener(this, source);
    }

    /**
     * Scans the diagnostic directory for files whose names start with the looked-up prefix.
     * Reading a file stops at the first empty line or at end of file, where readLine returns null.
     * The lines are joined with no separator, so "a","b","","c" gives "ab". A null listFiles
     * result or any other exception ends in an empty array.
     */
    private JSONArray collectPendingReports() {
         try {
             JSONArray reports = new JSONArray();
             File dir = app.getDiagnosticDirectory();
             for (File f : dir.listFiles()) {
                 if (f.getName().startsWith(Strings.lookup(""))) {
                     BufferedReader reader = FileUtils.openReader(f, Strings.lookup(""));
                     if (reader != null) {
                         String line;
                         StringBuilder builder = new StringBuilder();
                         try {
                             while (!TextUtils.isEmpty(line = reader.readLine())) {
                                 builder.append(line);
                             }
                         }
                         catch (Throwable t) {
                             // a file that cannot be read is skipped and kept
                             continue;
                         }
                         finally {
                             try {
                                 reader.close();
                             }
                             catch (Throwable t) {

                             }
                         }
                         JSONObject json = buildReportJson(builder.toString());
                         // A file is deleted only after its report is in the batch. A failure to
                         // build the report leaves the file for a later launch.
                         if (json.length() > 0) {
                             reports.put(json);
                             FileUtils.deleteSafely(f);
                         }
                     }
                 }
             }
             return reports;
         }
         catch (Throwable t) {
             return new JSONArray();
         }
    }

    /**
     * Does nothing when offline or when no report files yield content. Otherwise it queues one
     * session for the whole batch.
     */
    private void uploadPendingReports() {
         if (!isNetworkAvailable()) {
             return;
         }
         JSONArray pending = collectPendingReports();
         if (pending.length() == 0) {
             return;
         }
         new UploadPendingSession(this, pending).open();
    }

    /**
     * Called from PrivacyDialogListener.onShow. Listeners run in the order they were added.
     */
    final void notifyDialogShow() {
        Iterator<PrivacyDialogShowListener> iterator = dialogShowListeners.iterator();
        while (iterator.hasNext()) {
            PrivacyDialogShowListener listener = iterator.next();
            listener.onShow();
        }
    }

    final void reportForeground(String source) {
         new ReportForegroundSession(this, source).open();
    }

    public void addOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        agreedListeners.add(listener);
    }

    public void addOnPrivacyDialogShowListener(PrivacyDialogShowListener listener) {
        dialogShowListeners.add(listener);
    }

    /**
     * Sets and saves the flag, then notifies every registered agreed listener in the order they
     * were added.
     */
    public void agree() {
        privacyAgreed = true;
        savePrivacyAgreed();
        Collection<PrivacyAgreedListener> listeners = agreedListeners;
        Iterator<PrivacyAgreedListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onPrivacyAgreed();
        }
    }

    public void checkPrivacyAgreed(PrivacyCallback callback, String source) {
        checkPrivacyAgreed(callback, source, false);
    }

    /**
     * If consent exists, callback.onOk is run on the UI thread, so callback must not be null.
     * Otherwise the dialog work happens on the UI thread. If there is no usable top activity, the
     * callback is stored but no dialog appears and no answer comes. isLogin picks the login dialog
     * over the welcome dialog. source becomes both the dialog's tag and the listener's session id.
     */
    public void checkPrivacyAgreed(final PrivacyCallback callback, final String source, final boolean isLogin) {
        if (isPrivacyAgreed()) {
            UiThread.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    callback.onOk();
                }
            });
            return;
        }
        UiThread.runOnUiThread(new Runnable() {
            @Override
            public void run () {
                // Stored before the duplicate check, so a second caller replaces the first and
                // receives the answer from the dialog already shown.
                PrivacyManager2.this.callback = callback;
                if (PrivacyManager2.this.dialog != null){
                    return;
                }
                Activity activity = DkApp.get().getTopActivity();
                // A finishing activity cannot host a new dialog window, so the request is dropped.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                LinkTextProvider linkTextProvider;
                AgreementDialog newDialog;
                if (isLogin) {
                    linkTextProvider = new LoginPrivacyPrompt(activity);
                    newDialog = new AccountPrivacyLoginDialog(activity, linkTextProvider.getLinkText(), source, createDialogListener(source));
                }
                else {
                    linkTextProvider = new WelcomePrivacyPrompt(activity);
                    newDialog = new WelcomeAgreementDialog(activity, linkTextProvider.getLinkText(), source, createDialogListener(source));
                }
                PrivacyManager2.this.dialog = newDialog;
                PrivacyManager2.this.dialog.show();
            }
        });
    }

    /**
     * Clears and saves the flag but sends no listener notification. The crash handler only exists
     * if consent was missing at construction; if it does, it resumes local logging.
     */
    public void decline() {
        privacyAgreed = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Strings.lookup(""), false);
        editor.apply();
    }

    /**
     * Returns one of two looked-up parameter names, chosen by the current consent flag.
     */
    public String getDeviceIdParamName() {
        String str;
        if (privacyAgreed) {
            str = Strings.lookup("");
        }
        else {
            str = Strings.lookup("");
        }
        return str;
    }

    public boolean isPrivacyAgreed() {
        return privacyAgreed;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * Only destruction of the main activity class drops the dialog reference, which lets a later
     * check create a new dialog.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!DkApp.get().getMainActivityClass().isInstance(activity)) {
            return;
        }
        if (dialog == null) {
            return;
        }
        dialog = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Acts only while a dialog is showing. Entering FOREGROUND reports foreground. Leaving
     * FOREGROUND for any other state reports background. Changes between two non-foreground states
     * are ignored. The dialog's text serves as the report id.
     */
    @Override
    public void onRunningStateChanged(AppState appState, AppState.RunningState oldState, AppState.RunningState newState) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        AgreementDialog dialog = this.dialog;
        if (newState == AppState.RunningState.FOREGROUND) {
            reportForeground(dialog.getText());
        }
        else if (oldState == AppState.RunningState.FOREGROUND) {
            reportBackground(dialog.getText());
        }
    }

    public void removeOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        agreedListeners.remove(listener);
    }

    public void removeOnPrivacyDialogShowListener(PrivacyDialogShowListener listener) {
        dialogShowListeners.remove(listener);
    }

    /**
     * Sends the agreement under a snapshot of the current account. Success and failure are both
     * ignored.
     */
    public void reportPrivacyAgree(final String text) {
        new PrivacySession() {
            @Override
            protected void onSessionFailed() {

            }

            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionTry() throws Exception {
                AccountSnapshot snapshot = new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class));
                new StatUploader(this, snapshot).reportAgree(text);
            }
        }.open();
    }

    /**
     * onOk means consent is given now or was given before. onNo means the dialog was declined or
     * cancelled.
     */
    public interface PrivacyCallback {
         void onNo();

         void onOk();
     }

    public interface PrivacyDialogShowListener {
        void onShow();
    }
    public interface PrivacyAgreedListener {
        void onPrivacyAgreed();
    }

    /**
     * Base for every privacy report session. All sessions share a single static RequestOptions,
     * whose queue name is this class's name.
     */
    static abstract class PrivacySession extends SessionTask {
        private static final RequestOptions options;

        PrivacySession () {
            super(options);
        }

        static {
            options = new RequestOptionsBuilder().setQueueName(PrivacySession.class.getName()).build();
        }
    }
 }
