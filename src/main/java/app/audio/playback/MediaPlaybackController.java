/*
 * Plays an audiobook one chapter at a time through a single MediaPlayer and reports progress,
 * state changes and errors to one PlaybackListener. A PlaybackQueue names the book and chapter
 * index; play() loads it, PlaylistCallback receives the download state, and playChapter waits for
 * the DownloadManager before preparing the player from the base URL plus the file path. Pause,
 * resume, stop, clear, completion, sleep timeout and focus-loss pause are sent as messages to a
 * main-looper Handler, so they run one at a time on the main thread, and each flushes listened
 * time and progress first. Timers on the same handler push progress every second and record the
 * position into the book every 30 seconds while playing.
 */
package app.audio.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.common.util.UiThread;
import app.reader.core.util.Strings;
import app.client.reader.common.settings.AudioSettings;
import app.book.model.ChapterEntry;
import app.book.model.CloudChapterBook;
import app.book.model.FictionInfo;
import app.book.model.ProgressInfo;
import app.client.reader.domain.book.ReadingRecord;
import app.client.reader.domain.community.CommunityManager;
import com.app.reader.api.stats.StatsReporter;
import app.audio.menu.PlaybackNotificationService;

/**
 * 用于播放图书音频.<br/>
 */

public class MediaPlaybackController implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, PlaybackControl {
    /**
     * Sleep-timer choice, -1 until set; it is only stored here and returned, and it has no effect
     * on when the timer fires.
     */
    private int timerType = -1;

    /*
        封装MediaPlayer，实现图书播放；
        内部通过下载管理器获取音频文件；
    */

    private static final int PLAYER_CALLBACK_TOTAL_TIME = 1000; //每秒回调一次播放进度
    /**
     * Interval of the self-rescheduling runnable posted in the constructor, which records the
     * position only while the state is PLAYING.
     */
    private static final int PROGRESS_SAVE_INTERVAL = 30 * 1000; //每隔30秒记录一次进度
    /**
     * Holds the single instance created by install(); getInstance() returns whatever was set
     * there, so install must run before any caller uses it.
     */
    private static final SingletonHolder INSTANCE_HOLDER
            = new SingletonHolder();
    private final int progressCallbackInterval = PLAYER_CALLBACK_TOTAL_TIME;
    private final int progressSaveInterval = PROGRESS_SAVE_INTERVAL;
    private final AudioManager audioManager;
    private final String baseUrl; //音频文件地址前缀
    /**
     * Pushes a 0..100 progress value to the listener and reposts itself every second. setListener
     * starts the loop and clearListener removes it.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // With no listener the runnable still reposts itself, so the loop keeps going until
            // clearListener removes it.
            if (listener != null) {
                switch (state) {
                    case COMPLETE:
                        listener.onPlayProgress(100);
                        break;
                    case IDLE:
                        listener.onPlayProgress(0);
                        break;
                    default:
                        if (player != null) {
                            try {
                                // Percent of the current chapter, e.g. position 45000 ms of a
                                // 90000 ms duration gives 0.5, sent as 50. Any exception thrown by
                                // the player while it is in a transitional state is swallowed and
                                // no value is sent for that tick.
                                float pos = (float) (player.getCurrentPosition()) / getDuration();
                                listener.onPlayProgress(Math.round(pos * 100));
                            } catch (Throwable t) {
                            }
                        } else {
                            listener.onPlayProgress(0);
                        }
                        break;
                }
            }
            handler.postDelayed(this, progressCallbackInterval);
        }
    };
    //播放引擎
    MediaPlayer player = null;
    /**
     * Binds the notification service; it is created once in the constructor and reused for every
     * bind and unbind.
     */
    ServiceConnection serviceConnection = null;
    /**
     * Non-null only while the service is bound; setState uses null as the signal to bind again.
     */
    PlaybackNotificationService.PlaybackBinder binder = null;
    PlaybackListener listener = null;
    /**
     * Milliseconds played but not yet added to the book's reading record; flushPlayTime adds it
     * and resets it to zero.
     */
    private long playTime = 0L;
    /**
     * Wall-clock start of the current playing stretch, or -1 when no stretch is being timed;
     * setState(PLAYING) sets it only if it is -1.
     */
    private long playStartTime = -1L;
    /**
     * Set once the user accepts the confirmation prompt in PlaylistCallback. After that the
     * auto-play branch is skipped for every later chapter.
     */
    boolean confirmedPlay = false;
    //播放状态,用于引擎内部通信
    private PlayState state = PlayState.IDLE;
    /**
     * Absolute time at which the sleep timer fires, or -1 when no timer is set.
     */
    private long sleepTimerEnd = -1L; //睡眠定时器timeout时间

    private int bufferPercent = -1;

    private ProgressSyncListener syncListener = null; //播放进度
    /**
     * True only after pauseByUser (the focus-loss path), so that regaining focus resumes playback.
     * A pause sent through requestPause clears it, so a later focus gain does not resume.
     */
    private boolean resumeOnFocusGain = false;

    private float speed = 1.0f;

    /**
     * Runs on the main looper, so every posted runnable and request message runs on the UI thread,
     * in the order it was posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new MessageCallback());
    //当前播放队列

    PlaybackQueue queue = null;
    //下载管理器
    DownloadManager downloadManager = null;

    private CloudChapterBook.ChapterFile currentChapter;

    /**
     * Opens a download session, starts the 30-second position recorder and prepares the service
     * connection. The service itself is bound later, on the first switch to PLAYING.
     */
    private MediaPlaybackController(final Context context) {
        this.queue = PlaybackQueue.empty();
        downloadManager = DownloadManager.getInstance();
        baseUrl = downloadManager.getBaseUrl();
        downloadManager.beginSession();
        // The outer runnable reposts itself every 30 seconds even when recording throws, so the
        // loop cannot be stopped by a bad book or player state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (state == PlayState.PLAYING) {
                                recordProgress();
                            }
                        }
                    };
                    runnable.run();
                } catch (Throwable t) {
                    //此处不记录错误日志
                }
                handler.postDelayed(this, PROGRESS_SAVE_INTERVAL);
            }
        });
        audioManager = (AudioManager) context.getSystemService(Strings.decode(""));
        //绑定后台服务
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once bound, playback is announced right away, because binding is only started
                // from setState(PLAYING).
                binder = (PlaybackNotificationService.PlaybackBinder) service;
                if (binder != null) {
                    binder.play();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On an unexpected disconnect the wake lock is released, and binder is cleared so
                // that the next PLAYING state binds again.
                if (binder != null) {
                    binder.releaseWakeLock();
                }
                binder = null;
            }
        };
    }

    /**
     * Dispatches the request codes: 0 completion, 2 pause, 3 resume, 4 stop, 5 clear, 6 sleep
     * timeout, 7 focus-loss pause. msg.obj must be the controller that sent the message.
     */
    private static class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode("") + msg.what);
            final MediaPlaybackController controller = (MediaPlaybackController) msg.obj;
            // Listened time and progress are written to the book before any state change, so a
            // stop or a switch of chapter does not lose the current stretch.
            controller.flushPlayTime();
            switch (msg.what) {
                case 6:
                    //handle sleep timeout
                    controller.pausePlayback();
                    break;
                case 3:
                    //recordBook resume
                    controller.resumePlayback();
                    break;
                case 2:
                    //recordBook pause
                    controller.pausePlayback();
                    break;
                case 4:
                    //recordBook stop
                    controller.stopPlayback();
                    break;
                case 5:
                    //recordBook clear queue
                    controller.clearQueue();
                    break;
                case 0:
                    //recordBook completion
                    controller.onTrackCompleted();
                    break;
                case 7:
                    // Returns false like the default branch; per Handler.Callback, the Handler's
                    // own handleMessage is then also called for this message.
                    controller.pauseByUser();
                    return false;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Does nothing unless the state is PLAYING and the player is actually playing. The listen
     * stats are reported before the player pauses, so getPosition still reads the live position.
     */
    private void pausePlayback() {
        if (isPlaying()) {
            saveProgress();
            resumeOnFocusGain = false;
            setState(PlayState.PAUSE);
            if (binder != null) {
                binder.pause();
            }

            player.pause();
        }
    }

    /**
     * Releases the player, so the next playChapter creates a new MediaPlayer. The unbind is posted
     * so that it runs after any bind that setState has already posted to the handler.
     */
    private void stopPlayback() {
        audioManager.abandonAudioFocus(this);
        if (player != null) {
            saveProgress();
            player.stop();
            player.release();
            player = null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (binder != null) {
                    //解除锁
                    binder.releaseWakeLock();
                    DkApp.get().getApplicationContext().unbindService(serviceConnection);
                    binder = null;
                }
            }
        });
        setState(PlayState.IDLE);
    }

    /**
     * The queue is replaced first, so stopPlayback and later calls see an empty queue rather than
     * the old book.
     */
    private void clearQueue() {
        queue = PlaybackQueue.empty();
        stopPlayback();
    }

    /**
     * Reports a listening session for the current chapter: book and chapter ids parsed as
     * integers, seconds since queue.startTime, and the position in seconds. Any parse or lookup
     * failure is ignored, so nothing is reported for that session.
     */
    private void saveProgress() {
        if (queue == null) {
            return;
        }
        if (getBook() == null || !getBook().isDownloadable()) {
            return;
        }
        try {
            ChapterEntry chapter = (ChapterEntry) queue.book.getChapters().get(queue.index);
            FictionInfo fiction = this.queue.book.getFictionInfo();
            long current = System.currentTimeMillis() / 1000;
            StatsReporter.reportListen(Integer.parseInt(this.queue.book.getBookUuid()), Integer.parseInt(chapter.chapterId), current - this.queue.startTime, getPosition() / 1000);
        } catch (Exception e) {
            //ignore
        }
    }

    private String buildUrl(String absolute) {
        return baseUrl + absolute;
    }

    /**
     * Must be called once before getInstance(); a second call replaces the instance held in the
     * holder.
     */
    public static void install(Context dkApp) {
        INSTANCE_HOLDER.set(new MediaPlaybackController(dkApp));
    }

    /**
     * Audio focus is requested before the download is queued; if focus is refused, nothing is
     * downloaded or prepared.
     */
    private void playChapter(final CloudChapterBook.ChapterFile chapter) {
        if (null == player) {
            player = new MediaPlayer();
        }

        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);//Request audio focus for playback
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Could not gain focus
            return;
        }
        if (this.queue.book == null) {
            return;
        }
        // The snapshot lets onPrepared drop a preparation started for a queue that has since been
        // replaced by another play() call.
        final PlaybackQueue queueSnapshot = queue;
        this.currentChapter = chapter;

        downloadManager.replaceAndEnqueue(new DownloadRequestBuilder().setChapterInfo(chapter)
                .setCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The download callback may arrive on another thread, so the player is set
                        // up on the UI thread, where the handler also works.
                        UiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // reset returns the player to its idle state, so it can take a
                                    // new data source whatever state the previous chapter left it
                                    // in.
                                    player.reset();
                                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    player.setDataSource(buildUrl(chapter.getFilePath()));
                                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            if (!PlaybackQueue.isSameQueue(queue, queueSnapshot)) {
                                                return;
                                            }
                                            applySpeed();
                                            if (queue.book != null && queue.book.getProgress() != null) {
                                                final ProgressInfo progress = queue.book.getProgress();
                                                if (progress != null && queue.index == progress.index) {
                                                    try {
                                                        // Saved progress stores seconds in limit. For
                                                        // example, limit 120 seeks to 120000 ms only if the
                                                        // chapter is longer than that; the saved progress is
                                                        // then reset, so a later prepare of the same chapter
                                                        // starts from the beginning.
                                                        if ((progress.limit * 1000) < getDuration()) {
                                                            player.seekTo(progress.limit * 1000);
                                                            queue.book.resetProgress();
                                                        }
                                                    } catch (Throwable e) {
                                                        //ignore
                                                    }
                                                }
                                            }
                                            setState(PlayState.PREPARED);
                                            // Listening time for saveProgress is measured in
                                            // seconds from this point.
                                            queue.startTime = System.currentTimeMillis() / 1000;
                                            if (startPlayer()) {
                                                setState(PlayState.PLAYING);
                                            } else {
                                                setState(PlayState.IDLE);
                                            }
                                        }
                                    });
                                    player.setOnCompletionListener(MediaPlaybackController.this);
                                    player.setOnErrorListener(MediaPlaybackController.this);
                                    player.prepareAsync();
                                } catch (Throwable e) {
                                    Logger.getInstance().logException(LogLevel.ERROR, Strings.decode(""), Strings.decode(""), e);
                                }
                            }
                        });
                    }
                })
                .setResumable(this.queue.book.getFictionInfo().encrypted)
                .setListener(new DownloadManager.ChapterListener() {
                    @Override
                    public String getChapterId() {
                        return chapter.path;
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (listener != null) {
                            listener.onDownloadProgress(progress);
                        }
                    }
                }).build());
    }

    /**
     * Entering PLAYING also starts timing for flushPlayTime and posts either a bind of the
     * notification service or a play call on the binder that already exists. The listener is told
     * about every state, including a repeat of the same state.
     */
    private void setState(PlayState state) {
        if (state == PlayState.PLAYING) {
            if (playStartTime == -1) {
                playStartTime = System.currentTimeMillis();
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (binder == null) {
                        Context context = DkApp.get().getApplicationContext();
                        Intent intent = new Intent(context, PlaybackNotificationService.class);
                        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        binder.play();
                    }
                }
            });
        }
        this.state = state;
        notifyState(this.state);
    }

    /**
     * Percent of the whole book, treating every chapter as the same size. Example: chapter index 2
     * of 10, at 30000 ms of 60000: 0.2 + (0.1 × 30000) / 60000 = 0.25, giving 25. Any failure,
     * such as no book or no player, leaves 0.
     */
    private float computePercent() {
        float percent = 0;
        try {
            int chapterNumber = getIndex();
            int chapterSize = queue.book.getChapters().size();
            float chapterPercent = Math.max(0, chapterNumber) / (float) chapterSize;
            float singleChapterPercent = 1f / chapterSize * player.getCurrentPosition();


            float chapterTotalDuration = player.getDuration();
            percent = (chapterPercent + (singleChapterPercent / chapterTotalDuration)) * 100;
        } catch (Throwable t) {
            //invoke at getBook() == null
        }
        return percent;
    }

    /**
     * Returns true only if the player reports that it is playing after start, so callers set
     * PLAYING only when sound has started.
     */
    final boolean startPlayer() {
        boolean result = false;
        try {
            player.start();
        } catch (Throwable e) {
            Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode("") + e.getMessage());
            return false;
        }
        result = player.isPlaying();
        if (!result) {
            Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode(""));
        }
        return result;
    }

    /**
     * Used by the focus listener so that the pause runs through the handler in order with the
     * other requests.
     */
    private void postPauseRequest() {
        handler.obtainMessage(7, this).sendToTarget();
    }

    public static MediaPlaybackController getInstance() {
        return (MediaPlaybackController) INSTANCE_HOLDER.get();
    }

    /**
     * Saves progress with an offset of 0 seconds, so that restoring it does not seek. The progress
     * is written to disk at once, unlike recordProgress.
     */
    private void commitProgress() {
        if (queue.book != null && player != null) {
            queue.book.setProgress(new ProgressInfo(queue.index, 0
                    , ((ChapterEntry) queue.book.getChapters().get(queue.index)).id, computePercent()));
            queue.book.save();
            if (syncListener != null) {
                syncListener.onProgressUpdated(queue.book);
            }
        }
    }

    /**
     * PlaybackParams exists only from API 23 on, so below that speed changes are stored but never
     * applied.
     */
    private boolean supportsSpeedControl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Moves on to the next chapter when there is one. The finish time is set only on the last
     * chapter and only the first time. Otherwise the service is paused and the state becomes
     * COMPLETE, which seekToPercent can restart from.
     */
    private void onTrackCompleted() {
        if (listener != null) {
            listener.onPlayProgress(100);
        }
        if (queue.book != null) {
            if (hasNext()) {
                playNext();
                return;
            }
            if (queue.book.getChapters().size() - 1 == queue.index) {
                if (queue.book.getFinishTime() == 0) {
                    queue.book.setFinishTime(System.currentTimeMillis());
                }
            }
        }
        if (binder != null) {
            binder.pause();
        }
        setState(PlayState.COMPLETE);
    }


    /**
     * 暂停播放，并在重新获得音频焦点时自动恢复
     */
    private void pauseByUser() {
        // Same steps as pausePlayback, except that no listen stats are reported and the flag is
        // set so that the next focus gain resumes playback.
        if (isPlaying()) {
            resumeOnFocusGain = true;
            setState(PlayState.PAUSE);
            if (binder != null) {
                binder.pause();
            }
            player.pause();
        }
    }

    /**
     * Updates the book's progress in memory (chapter index, whole seconds, chapter id, book
     * percent) without saving; flushProgress and commitProgress do the save.
     */
    private void recordProgress() {
        if (queue.book != null && player != null) {
            queue.book.setProgress(new ProgressInfo(queue.index, player.getCurrentPosition() / 1000
                    , ((ChapterEntry) queue.book.getChapters().get(queue.index)).id, computePercent()));
            if (syncListener != null) {
                syncListener.onProgressUpdated(queue.book);
            }
        }
    }

    private void notifyState(PlayState state) {
        synchronized (this) {
            if (null != listener) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Closes the current playing stretch and adds all listened time not yet counted to the book's
     * reading record. In community mode the time is multiplied by 60 before being added.
     * playStartTime returns to -1, so the next PLAYING starts a new stretch.
     */
    private void flushPlayTime() {
        if (this.playStartTime > 0) {
            this.playTime += System.currentTimeMillis() - playStartTime;
            playStartTime = -1;
        }
        if (playTime > 0 && queue != null && queue.book != null) {
            ReadingRecord record = queue.book.getRecord();
            if (DkApp.get().forCommunity() && CommunityManager.getInstance().isCommunity()) {
                record.duration += playTime * 60;
            } else {
                record.duration += playTime;
            }
            queue.book.setRecord(record);
            this.playTime = 0;
        }
        flushProgress();
    }

    /**
     * Resumes from PAUSE, or from IDLE when a player still exists. It does nothing if focus is
     * refused or if the player does not report playing after start.
     */
    private void resumePlayback() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);//Request audio focus for playback
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // If we are paused, we can now resume playback
            if (state == PlayState.PAUSE ||
                    (state == PlayState.IDLE && player != null)) {
                //reset play back speed
                applySpeed();
                // Starts a new listening session for the next saveProgress report.
                queue.startTime = System.currentTimeMillis() / 1000;
                if (startPlayer()) {
                    if (binder != null) {
                        binder.resume();
                    }
                    setState(PlayState.PLAYING);
                }
            }
        }
    }


    /**
     * The params are written only when the speed differs. Failures, for example while the player
     * is not prepared, are ignored, and the speed is applied again at the next prepare or resume.
     */
    final void applySpeed() {
        if (supportsSpeedControl()) {
            try {
                PlaybackParams playbackParams = player.getPlaybackParams();
                if (playbackParams.getSpeed() != speed) {
                    playbackParams.setSpeed(speed);
                    player.setPlaybackParams(playbackParams);
                }
            } catch (Throwable t) {
            }
        }
    }

    public void clearListener() {
        this.listener = null;
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * A speed of zero or below is ignored. While the player is playing on API 23 or later it is
     * stopped and prepared again. The earlier flushProgress records the current second, which
     * onPrepared reads back to seek before applySpeed and start.
     */
    public void setSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        this.speed = speed;
        flushProgress();
        if (supportsSpeedControl() && isPlaying() && player.isPlaying()) {
            //stop and prepare async
            try {
                player.stop();
                player.prepareAsync();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Only PLAYING, PAUSE or COMPLETE have a prepared player whose duration can be used. For
     * example, 25 percent of 200000 ms seeks to 50000. From COMPLETE the player is started first
     * and then seeks.
     */
    public void seekToPercent(int percent) {
        if (percent < 0 || percent > 100) {
            return;
        }
        PlayState State = state;
        if (State != PlayState.PLAYING &&
                State != PlayState.PAUSE &&
                State != PlayState.COMPLETE) {
            return;
        }
        float per = (float) percent / 100f;
        try {
            int msec = (int) (per * player.getDuration());
            if (state == PlayState.COMPLETE) {
                if (startPlayer()) {
                    player.seekTo(msec);
                    setState(PlayState.PLAYING);
                }
            } else {
                player.seekTo(msec);
            }
        } catch (Throwable t) {
            Logger.getInstance().logException(LogLevel.DISASTER, Strings.decode(""), Strings.decode("")
                    , t);
        }
    }

    /**
     * Any pending timeout is removed first, so only one timer is ever active. A negative delay
     * just cancels the timer; zero fires it at once.
     */
    public void setSleepTimer(long delay) {
        handler.removeMessages(6);
        if (delay < 0) {
            this.sleepTimerEnd = -1L;
        } else {
            this.sleepTimerEnd = System.currentTimeMillis() + delay;
            Message msg = handler.obtainMessage(6, this);
            handler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * If the updated book is the one playing, the queue is cleared through the handler, which also
     * stops playback.
     */
    public void onBookUpdated(CloudChapterBook book) {
        if (book == null) {
            return;
        }
        if (null == queue || null == this.queue.book) {
            return;
        }

        if (TextUtils.equals(queue.book.getUuid(),
                book.getUuid())) {
            this.requestClear();
        }
    }

    /**
     * Each call posts the progress loop again, so it starts ticking right away for the new
     * listener.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        handler.post(progressUpdater);
    }

    public void setSyncListener(ProgressSyncListener listener) {
        this.syncListener = listener;
    }

    /**
     * The previous chapter's stats are reported before the player stops. If the new queue is
     * invalid, the method returns with the state left at PREPARING.
     */
    public void play(PlaybackQueue queue) {
        saveProgress();
        setState(PlayState.PREPARING);
        try {
            if (player != null) {
                player.stop();
            }
            if (!queue.isValid()) {
                //播放队列错误
                return;
            }
            PlaybackQueue oldQueue = this.queue;
            this.queue = queue;
            // The chapter change is reported, and progress committed, only when a listener is set
            // and the new queue differs from the old one.
            if (listener != null && !this.queue.equals(oldQueue)) {
                listener.onChapterChanged(queue.index);
                if (oldQueue != null) {
                    commitProgress();
                }
            }
            if (listener != null) {
                listener.onPlayProgress(0);
            }
            // Loading is asynchronous; the callback is tied to this queue, so playback continues
            // in onDownloadState.
            queue.load(new PlaylistCallback(this, queue));
            if (binder != null) {
                binder.refresh();
            }
        } catch (Throwable e) {
            Logger.getInstance().logException(LogLevel.ERROR, Strings.decode(""), Strings.decode("")
                    , e);
        }
    }

    /** Which of the sleep timer's lengths the user picked (-1: none). */
    public int getTimerType() {
        return timerType;
    }

    public void setTimerType(int type) {
        timerType = type;
    }

    public long getSleepTimerEnd() {
        return sleepTimerEnd;
    }

    public void setBufferPercent(int percent) {
        bufferPercent = percent;
    }

    /**
     * Starts at the saved chapter index, or at chapter 0 when the book has no saved progress.
     */
    public void playBook(CloudChapterBook book) {
        play(new PlaybackQueue.PlaybackQueueBuilder()
                .book(book)
                .index(book.getProgress() == null ? 0 : book.getProgress().index).build());
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public boolean isCurrentIndex(int index) {
        return index == queue.index;
    }

    public int getIndex() {
        return queue.index;
    }

    /**
     * Records the current position and then saves the book, but only when there is both a book and
     * a player.
     */
    public void flushProgress() {
        recordProgress();
        if (queue.book != null && player != null) {
            queue.book.save();
        }
    }

    public int getDuration() {
        if (player == null) {
            return 0;
        }
        return player.getDuration();

    }

    /**
     * Unlike getDuration, this returns 0 while PREPARING, when the player's duration is not yet
     * valid.
     */
    public int getTotalDuration() {
        if (player == null || state == PlayState.PREPARING) {
            return 0;
        }
        return player.getDuration();
    }

    /**
     * Returns 0 while PREPARING or IDLE, so progress reports never read a player that is not
     * prepared.
     */
    public int getPosition() {
        if (player == null || state == PlayState.PREPARING || state == PlayState.IDLE) {
            return 0;
        }
        return player.getCurrentPosition();
    }

    public CloudChapterBook getBook() {
        return queue.book;
    }

    public PlaybackNotificationService.PlaybackBinder getBinder() {
        return binder;
    }

    /**
     * A chapter exists before the current one only when the index is above 0.
     */
    public boolean hasPrevious() {
        return queue.book != null && queue.index - 1 >= 0;
    }

    /**
     * For example, index 8 in a 10-chapter book has a next chapter, and index 9 does not.
     */
    public boolean hasNext() {
        return queue.book != null && queue.index + 1 < queue.book.getChapters().size();
    }

    public void playPrevious() {
        if (!hasPrevious()) {
            return;
        }
        play(new PlaybackQueue.PlaybackQueueBuilder(queue).index(queue.index - 1).build());
    }

    public void playNext() {
        if (!hasNext()) {
            return;
        }

        play(new PlaybackQueue.PlaybackQueueBuilder(queue).index(queue.index + 1).build());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (isPaused() && resumeOnFocusGain) {
                    requestResume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying()) {
                    postPauseRequest();
                }
                audioManager.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isPlaying()) {
                    postPauseRequest();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.obtainMessage(0, this).sendToTarget();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode("") + what);
        if (listener != null) {
            switch (what) {
                case -1004:
                case -1007://Bitstream is not conforming to the related coding standard or file spec.
                case 100:// Server died
                case 200:
                    listener.onError(PlayerError.INTERNAL);
                    return false;
                case -1010:
                    listener.onError(PlayerError.UNSUPPORTED);
                    return false;
                case -110://Some operation takes too long to complete, usually more than 3-5 seconds.
                    listener.onError(PlayerError.TIME_OUT);
                    return true;
                default:
                    break;
            }

            switch (extra) {
                case 1:
                case 801:
                    listener.onError(PlayerError.UNSUPPORTED);
                    return false;
                case 702:
                    // Buffering
                    listener.onError(PlayerError.BUFFERING);
                    return true;
                default:
                    listener.onError(PlayerError.UNKNOWN);
                    return true;
            }
        }
        return true;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Both conditions must hold: the internal state and the player's own playing flag.
     */
    public boolean isPlaying() {
        return state == PlayState.PLAYING && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlayState.PAUSE;
    }

    /**
     * The request methods only queue messages; their effect runs later on the main thread, in the
     * order they were sent.
     */
    public void requestPause() {
        handler.obtainMessage(2, this).sendToTarget();
    }

    public void requestResume() {
        handler.obtainMessage(3, this).sendToTarget();
    }

    public void requestStop() {
        handler.obtainMessage(4, this).sendToTarget();
    }

    public void requestClear() {
        handler.obtainMessage(5, this).sendToTarget();
    }

    /**
     * Receives the queue's download state for one play() call and decides whether to start
     * playing, ask the user to confirm, or end the queue.
     */
    class PlaylistCallback implements PlaybackQueue.PlaybackQueueListener {

        private final PlaybackQueue queue;
        final MediaPlaybackController controller;

        public PlaylistCallback(MediaPlaybackController controller, PlaybackQueue queue) {
            this.controller = controller;
            this.queue = queue;
        }

        /**
         * Queues a download of the next chapter only when the state already has a file entry for
         * it; nothing is downloaded past the last chapter.
         */
        final void prefetchNext(CloudChapterBook.DownloadState state) {
            //尝试预取下一章
            if (this.queue.book != null && queue.book.getChapters().size() > queue.nextIndex()) {
                if (state.files.containsKey(((ChapterEntry) queue.book.getChapters().get(queue.nextIndex())).id)) {
                    controller.downloadManager.enqueue(new DownloadRequestBuilder()
                            .setChapterInfo(state.files.get(((ChapterEntry) queue.book.getChapters().get(queue.nextIndex())).id))
                            .setResumable(queue.book.getFictionInfo().encrypted)
                            .build());
                }
            }
        }
        /*
         准备播放指定章节
         */

        @Override
        public void onDownloadState(final CloudChapterBook.DownloadState state) {
            // A null or empty state is ignored, so the controller stays in PREPARING.
            if (state == null || state.files == null || state.files.isEmpty()) {
                return;
            }
            final CloudChapterBook.ChapterFile chapter = state.files.get(queue.currentChapter().id);
            // Any status other than -1 or 0 plays the chapter only when it is already downloaded;
            // otherwise the queue is treated as ended.
            if (state.status != -1 && state.status != 0) {
                if (chapter.isDownloaded()) {
                    chapter.markPlaying();//设置状态为播放状态
                    controller.playChapter(chapter);
                } else {
                    onQueueEnd(queue);
                }
            } else if (AudioSettings.getInstance().isAutoPlay() && !controller.confirmedPlay) {
                if (chapter.isDownloaded()) {
                    chapter.markPlaying();//设置状态为播放状态
                    controller.playChapter(chapter);
                } else {
                    if (controller.listener != null) {
                        controller.setState(PlayState.IDLE);
                        controller.listener.onConfirmRequired(new Runnable() {
                            @Override
                            public void run() {
                                controller.confirmedPlay = true;
                                controller.setState(PlayState.PREPARING);
                                controller.playChapter(chapter);
                                prefetchNext(state);
                            }
                        });
                    }
                }
            } else {
                // Plays the chapter through playChapter's download step and queues the next
                // chapter's download.
                controller.playChapter(chapter);
                prefetchNext(state);
            }
        }

        @Override
        public void onQueueEnd(PlaybackQueue queue) {
            if (controller.listener != null) {
                controller.listener.onQueueEnd(queue);
            }
            controller.setState(PlayState.IDLE);
        }
    }

    /** The book that plays (or played last). */
    public CloudChapterBook getCurrentBook() {
        return getBook();
    }

    public void play() {
        requestResume();
    }

    public void pause() {
        requestPause();
    }

    public void stop() {
        requestStop();
    }

    /** Stops and forgets the queue. */
    public void close() {
        requestClear();
    }

    /**
     * Unlike play() and pause(), the skip methods switch queues at once instead of through the
     * handler.
     */
    public void skipToNext() {
        playNext();
    }

    public void skipToPrevious() {
        playPrevious();
    }
}
