/*
 * Records analytics events in a local object store, keyed by the millisecond each one was saved,
 * and uploads them in batches. The single instance is created by init, which also subscribes it to
 * changes in the app's running state. The reading-session calls (startSession, updateBookOpenTime,
 * then onBookLeave or onBookClose) fill one shared ReadSession and save it, while each other
 * record method saves a single event. An upload is attempted when the config reports ready, when
 * the app moves to the background or underground state, and after each save in the five minutes
 * following a send-now start. Each upload runs as a task on the executor and is skipped until
 * privacy is agreed.
 */
package app.analytics.event;

import android.net.Uri;

import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.api.book.AppConfig;
import app.book.model.BookItem;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.client.reader.domain.text.TextSelection;
import app.privacy.common.Logger.ObjectStore;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.lifecycle.AppState;
import app.reader.core.lifecycle.AppState.RunningState;
import app.reader.core.lifecycle.AppState.RunningStateListener;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

/**
 * 事件跟踪狀態類
 * 負責管理事件資料物件的跟踪紀錄儲存和向Server上傳
 */
public class EventTracker implements RunningStateListener, PlaybackControl {
    // 單例模式
    private static final SingletonHolder<EventTracker> instanceHolder = new SingletonHolder<EventTracker>();
    private final ReaderEnv readerEnv;
    private final ObjectStore database;
    private final AppConfig stateManager;
    private final PrivacyManager2 privacy;

    // 目前閱讀的本,記錄本、本開啟時間、本關閉時間
    private ReadSession currentSession = null;
    // 軟體從背景切換到前台的起始時間
    private long foregroundStartTime = System.currentTimeMillis();
    // 需要立即上傳時的起始時間
    private long sessionStartTime = 0;

    /**
     * Opens the event store as a file under the reader's database directory. If the send-now flag
     * is set, it opens the five-minute window in which every save triggers an upload, and it
     * clears the flag so the window opens once per flag.
     */
    public EventTracker(ReaderEnv readerEnv, AppConfig stateManager,
                        PrivacyManager2 privacy) {
        this.readerEnv = readerEnv;

        // 儲存上傳的資料
        this.database = new ObjectStore(Uri.fromFile(
                new File(this.readerEnv.getDatabaseDirectory(), Strings
                        .decode(""))).toString());
        this.stateManager = stateManager;
        this.privacy = privacy;
        // 記錄起始時間
        if (this.readerEnv.getIsSendNow()) {
            this.sessionStartTime = System.currentTimeMillis();
            this.readerEnv.setIsSendNow(false);
        }

        // 監聽狀態變化
        this.stateManager.addListener(new AppConfig.ChangeListener() {
            // Readiness is checked again on every config change, so an upload is attempted on each
            // change that arrives while the config is ready, not only on the first.
            @Override
            public void onChanged(AppConfig stateManager) {
                // 狀態就緒時上傳
                if (EventTracker.this.stateManager.isReady()) {
                    uploadPending();
                }
            }
        });
    }

    // 上傳記錄的事件資料
    private void uploadPending() {
        // Without privacy agreement nothing is read or sent, and the stored events stay for a
        // later attempt.
        if (!this.privacy.isPrivacyAgreed()) {
            return;
        }
        // 子執行序執行
        new SessionTask(TextSelection.executor) {
            private ValueHolder response = null;

            @Override
            protected void onSessionTry() throws Exception {
                try {
                    // 間隔1秒開始執行
                    Thread.sleep(1000);
                    // 上傳用資料容器
                    List<String> footprints = new ArrayList<String>();
                    // With no account manager the task returns before it touches the store, so all
                    // events remain for later.
                    if (AccountManager.getInstance() == null) {
                        return;
                    }

                    // 獲取id，deviceId，device類型
                    footprints.add(EventTracker.this.buildDeviceInfo());

                    // 獲取資料庫資料
                    List<String> keys = EventTracker.this.database.getAllKeys();
                    // While the keys have the same number of digits, string order equals time
                    // order, so events are sent oldest first.
                    Collections.sort(keys);

                    // 只上傳一個月內的紀錄
                    Calendar now = Calendar.getInstance();
                    // The cutoff is one calendar month before now; for example, a run on 31 March
                    // gets a cutoff on the last day of February, because Calendar clamps the day.
                    now.add(Calendar.MONTH, -1);
                    for (String key : keys) {
                        // A key that is not a decimal number makes parseLong throw, and the outer
                        // catch then ends this attempt without sending anything.
                        if (Long.parseLong(key) > now.getTimeInMillis()) {
                            // 檢索資料庫中的key
                            Object footprint = EventTracker.this.database
                                    .get(key);
                            if (footprint != null) {
                                footprints.add(footprint.toString());
                            }
                        }
                    }
                    // 上傳收集好的資料
                    if (footprints.size() != 1) {
                        // List.toString joins the elements as "[a, b]", and each element is
                        // already JSON text, so the content reads as a JSON array with the device
                        // info first and then the events.
                        String content = footprints.toString();
                        response = new SessionUploader(this).upload(content);
                        if (AppState.getInstance().isDebuggable()) {
                            Logger.getInstance().log(
                                    LogLevel.INFO,
                                    Strings.decode(""),
                                    Strings.decode("") + response.statusCode);
                        }
                        // 上傳成功
                        if (response.statusCode == 200) {
                            // 將目前時間存入偏好設定
                            EventTracker.this.readerEnv.setPrefLong(
                                    ReaderEnv.PrivatePref.PERSONAL, Strings
                                            .decode(""), System
                                            .currentTimeMillis());
                            // The time of the last successful upload is written to the personal
                            // preferences and committed before the store is emptied.
                            EventTracker.this.readerEnv.commitPrefs();

                            // 清除已上傳的資料
                            EventTracker.this.database.clear();
                            try {
                                // 刪除資料庫中的資料
                                for (String key : keys) {
                                    // Every key read at the start is passed to removeAsync,
                                    // including the ones skipped as older than a month, so old
                                    // entries are dropped after a successful send.
                                    EventTracker.this.database.removeAsync(key);
                                }
                                EventTracker.this.database.close();
                            } catch (Throwable e) {
                                if (AppState.getInstance().isDebuggable()) {
                                    Logger.getInstance().log(
                                            LogLevel.INFO,
                                            Strings.decode(""),
                                            Strings.decode("")
                                                    + System.currentTimeMillis());
                                }
                                // If removing or closing throws, the store is cleared
                                // synchronously and the task ends.
                                EventTracker.this.database.clearSync();
                                return;
                            }
                            if (AppState.getInstance().isDebuggable()) {
                                Logger.getInstance().log(
                                        LogLevel.INFO,
                                        Strings.decode(""),
                                        Strings.decode("")
                                                + System.currentTimeMillis());
                            }
                            // Only a 200 reply reaches this clearing. Any other status, or an
                            // error thrown earlier, leaves the events stored for the next attempt.
                            EventTracker.this.database.clearSync();
                        }
                    }
                } catch (Throwable t) {
                }
            }

            // The results are handled inside onSessionTry, and its outer catch swallows every
            // error, so these callbacks do nothing.
            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
            }
        }.open();
    }

    // 組裝設備資訊
    private String buildDeviceInfo() {
        // If any lookup throws, the remaining fields stay null and are left out of the JSON. If
        // the first lookup fails, the result is an empty object.
        DeviceInfo deviceInfo = new DeviceInfo();
        try {
            deviceInfo.userId = AccountManager.getInstance().getAccount(
                    AccountKind.class).getUserId();
            deviceInfo.deviceId = this.readerEnv.getDeviceId();
            deviceInfo.imeiMd5 = AccountManager.getInstance().getImeiMd5();
            deviceInfo.deviceType = this.readerEnv.getDeviceType();
            deviceInfo.version = this.readerEnv.getVersionName();
            deviceInfo.channel = this.readerEnv.getDistChannel();
        } catch (Throwable t) {
        }
        return deviceInfo.toString();
    }

    // 初始化跟踪狀態
    public static void init(ReaderEnv readerEnv, AppConfig stateManager,
                            PrivacyManager2 privacy) {
        try {
            // Errors during construction or listener registration are swallowed without logging.
            instanceHolder.set(new EventTracker(readerEnv, stateManager,
                    privacy));
            AppState.getInstance().addOnRunningStateChangedListener(
                    EventTracker.getInstance());
        } catch (Throwable t) {
        }
    }

    /**
     * Keys are the save time in milliseconds, so two saves in the same millisecond share a key.
     * While sessionStartTime is still 0 the difference is huge and no upload is triggered. After a
     * send-now start at T, a save at T+4 min uploads and a save at T+6 min does not.
     */
    private void save(String key, Serializable value) {
        this.database.putAsync(key, value);
        // 起始時間後五分鐘內立即上傳
        if (System.currentTimeMillis() - this.sessionStartTime < 1000 * 60 * 5) {
            uploadPending();
        }
    }

    // 隨時調用跟踪狀態物件
    public static EventTracker getInstance() {
        return instanceHolder.get();
    }

    public void recordText(String note) {
        try {
            // The note is stored as a plain string, so it goes into the batch as its own text, not
            // wrapped in JSON.
            save("" + System.currentTimeMillis(), note);
        } catch (Throwable t) {
        }
    }

    // 離開本時記錄閱讀資料並儲存
    public void onBookLeave(BookItem item) {
        // Without a started session this returns at once, so a second leave or close after a save
        // does nothing until startSession runs again.
        if (this.currentSession == null) {
            return;
        }
        try {
            // As in updateBookOpenTime, bookOpenTime is replaced by the time since the last
            // openTime; for example, opened at 10,000 ms and left at 70,000 ms gives 60,000.
            this.currentSession.bookOpenTime = System.currentTimeMillis()
                    - this.currentSession.openTime;
            this.currentSession.openTime = System.currentTimeMillis();
            this.currentSession.closeTime = System.currentTimeMillis();
            this.currentSession.bookId = item.isOnline() ? item.getOnlineId()
                    : item.getLocalId();
            this.currentSession.bookType = item.isOnline() ? Strings.decode("")
                    : Strings.decode("");

            this.currentSession.bookStatus = Strings.decode("");

            // Leaving records exit code 0 and zero auto-buy count and price.
            this.currentSession.exit = 0;
            this.currentSession.autoBuyCount = 0;
            this.currentSession.autoBuyPrice = 0;
            this.currentSession.traceId = item.getTraceInfo().traceId;
            this.currentSession.timeStamp = System.currentTimeMillis();
            save("" + System.currentTimeMillis(), this.currentSession);
            // The session is cleared only after the save call. If item or its trace info throws
            // first, the session stays set for a later leave or close.
            this.currentSession = null;
        } catch (Throwable t) {
        }
    }

    // 記錄本的關閉時間並儲存
    public void onBookClose(BookItem item, int exit, int autoBuyCount,
                            int autoBuyPrice) {
        if (this.currentSession == null) {
            return;
        }
        try {
            // Unlike onBookLeave, closing does not recompute bookOpenTime or reset openTime, so
            // the value from the last updateBookOpenTime call is sent.
            this.currentSession.closeTime = System.currentTimeMillis();
            this.currentSession.bookId = item.isOnline() ? item.getOnlineId()
                    : item.getLocalId();
            this.currentSession.bookType = item.isOnline() ? Strings.decode("")
                    : Strings.decode("");

            this.currentSession.bookStatus = Strings.decode("");
            this.currentSession.exit = exit;
            this.currentSession.autoBuyCount = autoBuyCount;
            this.currentSession.autoBuyPrice = autoBuyPrice;

            this.currentSession.traceId = item.getTraceInfo().traceId;
            this.currentSession.timeStamp = System.currentTimeMillis();
            save("" + System.currentTimeMillis(), this.currentSession);
            this.currentSession = null;
        } catch (Throwable t) {
        }
    }

    // 開始跟踪
    public boolean startSession() {
        try {
            // This replaces any current session, so an earlier one that was never left or closed
            // is discarded without being saved.
            this.currentSession = new ReadSession();
            this.currentSession.event = Strings.decode("");
            this.currentSession.openTime = System.currentTimeMillis();
            this.currentSession.closeTime = 0L;
        } catch (Throwable t) {
        }
        // Returns true even when creating the session throws.
        return true;
    }

    // 更新本的開啟時間
    public void updateBookOpenTime() {
        if (this.currentSession == null) {
            return;
        }
        try {
            // Each call overwrites bookOpenTime with the span since the previous call, or since
            // startSession, rather than adding to it, and then restarts the span.
            this.currentSession.bookOpenTime = System.currentTimeMillis()
                    - this.currentSession.openTime;
            this.currentSession.openTime = System.currentTimeMillis();
        } catch (Throwable t) {
        }
    }


    // 記錄設定資訊
    public void recordConfig(String config) {
        try {
            ConfigEvent footprint = new ConfigEvent();
            footprint.event = Strings.decode(""); // 設定資訊的事件字串
            footprint.config = config;
            footprint.timeStamp = System.currentTimeMillis();
            save(System.currentTimeMillis() + "", footprint);
        } catch (Throwable t) {
        }
    }

    // 記錄前台停留的時間
    public void recordForegroundDuration() {
        // A start time of 0 marks the current foreground span as already recorded, so only the
        // first change out of the foreground saves a duration.
        if (this.foregroundStartTime == 0) {
            return;
        }
        try {
            DurationEvent event = new DurationEvent();
            event.event = Strings.decode("");
            // For example, entering the foreground at 100,000 ms and leaving at 160,000 ms records
            // 60,000.
            event.duration = System.currentTimeMillis()
                    - this.foregroundStartTime;
            event.timeStamp = System.currentTimeMillis();
            save(System.currentTimeMillis() + "", event);
            this.foregroundStartTime = 0;
        } catch (Throwable t) {
        }
    }

    // 監測狀態切換
    @Override
    public void onRunningStateChanged(AppState state,
                                      RunningState oldRunningState, RunningState newRunningState) {
        // Any state other than FOREGROUND ends the span, and only BACKGROUND and UNDERGROUND also
        // trigger an upload.
        if (newRunningState == RunningState.FOREGROUND) {
            // 設置軟體轉到前台的時間
            this.foregroundStartTime = System.currentTimeMillis();
        } else {
            recordForegroundDuration();
            if (newRunningState == RunningState.BACKGROUND || newRunningState == RunningState.UNDERGROUND) {
                uploadPending();
            }
        }
    }
}
