package com.duokan.reader;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.util.LinkedList;

import ad.landing.AdQueue;
import ad.landing.MarketDownloadManager;
import app.analytics.event.EventTracker;
import app.api.book.AppConfig;
import app.api.book.BookOptions;
import app.book.model.PageRange;
import app.book.model.Selection;
import app.cache.store.StoreFactory;
import app.cache.store.TaskManager2;
import app.client.reader.stats.Analytics;
import app.document.view.spread.BookKernel;
import app.cloud.books.BookOrderService;
import app.cloud.books.CloudBookManager;
import app.cloud.books.CouponManager;
import app.cloud.books.CloudNoteManager;
import app.ui.bookshelf.sync.BookSyncController;
import app.cloud.books.FavouriteManager;
import app.cloud.books.PrivilegeManager;
import app.cloud.books.StoreOrderManager;
import app.cloud.books.StoreOrderVerifier;
import app.download.task.DownloadManager;
import app.download.task2.DownloadStore;
import app.login.core.AccountManager;
import app.pay.PayManager;
import app.pdf.render.pagepair.TxtKernel;
import app.privacy.MainActivity;
import app.privacy.PrivacyManager2;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PendingItem;
import pelnofen.session.PelnofenSession;
import app.audio.playback.MediaPlaybackController;
import app.audio.playback.PlaybackBinder;
import app.privacy.ReaderActivity;
import app.privacy.common.util.http.HttpClientManager;
import app.push.mipush.MessageStore;
import app.push.mipush.PushManager;
import app.model.message.impl.CachedFeedModel;
import app.model.message.impl.ChatSession;
import app.model.message.impl.SharedRequest;
import app.reader.common.util.UiThread;
import app.reader.core.common.Lifecycle;
import app.reader.core.lifecycle.AppState;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.util.format.StatCollector;
import app.view.autolog.AutoLogger;
import framework.page.FeatureHost;
import reader.earlyaccess.EarlyAccessManager;

/**
 * The application: it starts the app's parts, knows its activities and runs work once it is ready.
 */
public class DkApp extends AppState implements FeatureHost {
    /**
     * This is set in onCreate, so get() returns null until the application has been created.
     */
    private static DkApp instance;
    private final LinkedList<Runnable> readyTasks = new LinkedList<>();
    private final LinkedList<Runnable> preReadyTasks = new LinkedList<>();
    private boolean ready = false;

    /** The context over the given one whose density is the baseline's (one pixel a dp): no scaling. */
    public android.content.Context noDensityScaleContext(android.content.Context context) {
        // The context's configuration is copied, so the override does not change the original.
        android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
        // DENSITY_DEFAULT is 160 dpi, the density at which one dp is one pixel.
        config.densityDpi = android.util.DisplayMetrics.DENSITY_DEFAULT;
        return new android.view.ContextThemeWrapper(context, 0) {
            {
                // An override configuration must be applied before the wrapper's resources are
                // first used, so it is done here while the wrapper is being built.
                applyOverrideConfiguration(config);
            }
        };
    }

    public static DkApp get() {
        return instance;
    }

    /** Whether the app is built as the community's edition (this build is not). */
    public boolean forCommunity() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any other part starts, because ReaderEnv and others reach the app
        // through DkApp.get().
        instance = this;
        // The HTTP client is initialized only if it has not been already, so it is set up once.
        if (!HttpClientManager.isInitialized()) {
            HttpClientManager.initialize(this);
        }
        // The privacy manager must exist before the calls below that take its instance; likewise
        // early access comes before privileges.
        PrivacyManager2.init(this);
        EarlyAccessManager.init(ReaderEnv.get(), PrivacyManager2.getInstance());
        PrivilegeManager.install(this, AccountManager.getInstance(), EarlyAccessManager.getInstance());
        MarketDownloadManager.init();
        AdQueue.init(this);
        AutoLogger.init(this);
        BookKernel.initialize(this, ReaderEnv.get());
        EventTracker.init(ReaderEnv.get(), AppConfig.get(), PrivacyManager2.getInstance());
        StatCollector.init(ReaderEnv.get(), Analytics.getInstance(), PrivacyManager2.getInstance(),
                AppConfig.get(), Lifecycle.get(), false);
        // Push waits for the user's consent, so it must come after the privacy manager is set up.
        startPushWhenAgreed();
        // the folders' task stores keep no item cache; their files go to the file stores
        TaskManager2.setFactories((folder, name) -> new PendingItem<Item>(),
                (folder, name) -> new PendingItem<Item>(), StoreFactory.getInstance());
        // A failing download centre is logged and start-up goes on without it.
        try { // the download centre; it stops at its database's hidden name
            DownloadManager.init(this, getCacheDir());
            DownloadTaskManager.initialize(this, new DownloadStore(this), DownloadManager.getInstance(),
                    getSystemService(NotificationManager.class));
        } catch (RuntimeException e) {
            Logger.getInstance().log(LogLevel.ERROR, "DkApp", "no download centre", e);
        }
        TxtKernel.init(this, ReaderEnv.get());
        // The order service is set up before PageRange, which takes its instance.
        BookOrderService.init(this, AccountManager.getInstance());
        PageRange.init(this, ReaderEnv.get(), AppConfig.get(), AccountManager.getInstance(), Selection.getInstance(),
                BookOptions.getInstance(), BookOrderService.getInstance(), DownloadTaskManager.getInstance(),
                EarlyAccessManager.getInstance(), PrivacyManager2.getInstance());
        // the cloud's managers: privileges (the VIP checks), bought books, favourites, coupons, notes
        CloudBookManager.init(this, AccountManager.getInstance());
        FavouriteManager.init(this, AccountManager.getInstance());
        CouponManager.init(AccountManager.getInstance());
        CloudNoteManager.init(AccountManager.getInstance());
        BookSyncController.init(this, AccountManager.getInstance());
        PelnofenSession.install(this, AccountManager.getInstance(), PrivacyManager2.getInstance());
        MediaPlaybackController.install(this);
        PlaybackBinder.start(this);
        PayManager.init(this);
        // the store's book orders: paid through the pay manager, verified by the store
        StoreOrderManager.init(this, AccountManager.getInstance());
        // The verifier is set right after the order manager is created, before any order can reach
        // it.
        StoreOrderManager.getInstance().setDelegate(new StoreOrderVerifier());
        // This comes last, so the queued tasks run only after every part above is set up.
        setReady();
    }

    /** The push messages start once the user has agreed to the app's use of the web. */
    private void startPushWhenAgreed() {
        final PrivacyManager2 privacy = PrivacyManager2.getInstance();
        if (privacy.isPrivacyAgreed()) {
            startPush();
            return;
        }
        privacy.addOnPrivacyAgreedListener(new PrivacyManager2.PrivacyAgreedListener() {
            @Override
            public void onPrivacyAgreed() {
                // The listener removes itself first, so push is started only once even if consent
                // is reported again.
                privacy.removeOnPrivacyAgreedListener(this);
                startPush();
            }
        });
    }

    private void startPush() {
        MessageStore.initialize();
        PushManager.init(this);
        // One session is shared by both message models.
        ChatSession messages = new ChatSession();
        SharedRequest.init(this, messages, AccountManager.get());
        CachedFeedModel.init(this, messages, AccountManager.get());
    }

    private void setReady() {
        LinkedList<Runnable> tasks;
        // The same lock guards the flag and both queues as in runWhenAppReady and runPreReady. A
        // task is therefore either queued before the drain or run directly, never lost.
        synchronized (readyTasks) {
            ready = true;
            // Pre-ready tasks go first, then ready tasks, each list in the order it was queued.
            tasks = new LinkedList<>(preReadyTasks);
            tasks.addAll(readyTasks);
            preReadyTasks.clear();
            readyTasks.clear();
        }
        // The tasks are posted outside the lock, each as its own message on the UI thread.
        for (Runnable task : tasks) {
            UiThread.post(task);
        }
    }

    /** The activity on top when it is one of the app's own screens, else null. */
    public Activity getTopManagedActivity() {
        Activity top = getTopActivity();
        // Only a PayActivity on top is returned; any other activity gives null.
        return top instanceof app.reader.core.lifecycle.PayActivity ? top : null;
    }

    /** The app's features are those of the activity on top. */
    @Override
    public <T> T queryFeature(Class<T> featureClass) {
        Activity top = getTopActivity();
        // This gives null when there is no top activity or it is not a FeatureHost.
        return top instanceof FeatureHost ? ((FeatureHost) top).queryFeature(featureClass) : null;
    }

    public boolean isReady() {
        return ready;
    }

    public void runWhenAppReady(Runnable task) {
        synchronized (readyTasks) {
            if (!ready) {
                readyTasks.add(task);
                return;
            }
        }
        // Once the app is ready, tasks are not queued but handed straight to the UI thread.
        UiThread.runOnUiThread(task);
    }

    /** Like {@link #runWhenAppReady}, but ahead of the tasks waiting for the app to be ready. */
    public void runPreReady(Runnable task) {
        synchronized (readyTasks) {
            if (!ready) {
                preReadyTasks.add(task);
                return;
            }
        }
        UiThread.runOnUiThread(task);
    }

    public Class<? extends Activity> getMainActivityClass() {
        return MainActivity.class;
    }

    public Class<? extends Activity> getReaderActivityClass() {
        return ReaderActivity.class;
    }

    public boolean isWebAccessConfirmed() {
        // The "app_state" file holds this flag and the auto-login flag.
        return getSharedPreferences("app_state", Context.MODE_PRIVATE).getBoolean("web_access_confirmed", false);
    }

    public void setWebAccessConfirmed(boolean confirmed) {
        getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putBoolean("web_access_confirmed", confirmed).apply();
    }

    /** Whether the personal tab still signs in by itself with the system's account (once, then off). */
    public boolean getAutoLogin() {
        // This is true until set otherwise.
        return getSharedPreferences("app_state", Context.MODE_PRIVATE).getBoolean("auto_login", true);
    }

    public void setAutoLogin(boolean autoLogin) {
        getSharedPreferences("app_state", Context.MODE_PRIVATE).edit().putBoolean("auto_login", autoLogin).apply();
    }

    /** Records that the user agreed to the app's use of the web. */
    public void markAgreed() {
        setWebAccessConfirmed(true);
    }

    public boolean isWebAccessEnabled() {
        return isWebAccessConfirmed();
    }

    /** The lowest version of the system ad service whose downloads the reader's ads use. */
    public int supportAdSdkVersion() {
        return 1;
    }

    public File getDiagnosticDirectory() {
        File dir = new File(getFilesDir(), "diagnostic");
        // The folder is made on every call when missing.
        dir.mkdirs();
        return dir;
    }

    /** The authority under which the app's files are shared with other apps (a camera, a crop). */
    public String getAppProviderName() {
        // This must equal the authority that the file provider is declared with, or sharing a file
        // through it fails.
        return getPackageName() + ".files";
    }

    public File getLogFile(String name) {
        return new File(getDiagnosticDirectory(), name);
    }

    /** Whether the app runs in its tablet layout. */
    public boolean forHd() {
        return ReaderEnv.get().forHd();
    }
}
