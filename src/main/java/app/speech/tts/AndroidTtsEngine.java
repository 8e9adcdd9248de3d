/*
 * Wraps an Android TextToSpeech engine behind TtsEngine and speaks one text at a time as a
 * SpeechTask. Speaking, pausing, resuming, stopping and speed changes all go through
 * runOnEngineThread. It posts to the UI thread and holds work in mDelayedRunList until
 * onEngineInit has run, so requests made before initialization replay in order afterwards. Each
 * speak gets a fresh utterance id from mLastTaskId. The engine's progress callbacks are forwarded
 * to mRunningTask, which ignores ids that are not its own and drops events once discard is set.
 * Pause and speed changes replace the running task with a copy under a new id, so callbacks from
 * the stopped utterance are filtered out.
 */
package app.speech.tts;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.reader.common.util.UiThread;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class AndroidTtsEngine implements TtsEngine {

    public static final String MI_TTS_NAME_FEAMENT = Strings.decode("");

    /**
     * Bounds of the rate handed to setSpeechRate; applySpeechRate clamps its mapped value into
     * this range.
     */
    private static final float SYS_SPEED_FASTEST = 6.0f;
    private static final float SYS_SPEED_SLOWEST = 0.5f;

    /**
     *  EngineError without Engine support
     */
    public static final int ERROR_NO_ENGINE_SUPPORT =-8;

    /**
     * Set to false when start, resume or a speed restart speaks a task, and back to true by pause
     * and stop.
     */
    public boolean mPause = true;
    TextToSpeech mSpeechSynthesizer;
    /**
     * Pre-incremented before use, so the first utterance id is "1" and every new or copied task
     * gets a distinct id.
     */
    int mLastTaskId = 0;
    /**
     * Requested speed in the app's own scale; it is copied into each new SpeechTask and mapped to
     * the engine's scale by applySpeechRate.
     */
    float mSpeed = 1.0f;
    private EngineProgressListener mListener;
    /**
     * While false, runOnEngineThread parks work in mDelayedRunList instead of running it.
     */
    boolean mInitDone = false;
    /**
     * Set when initialization failed; speakTask then reports ERROR_NO_ENGINE_SUPPORT instead of
     * speaking.
     */
    boolean mSetEngineError = false;
    /**
     * Null when idle or after stop; a paused task stays here as a replacement copy, so isSpeaking
     * still reports true.
     */
    SpeechTask mRunningTask = null;
    /**
     * FIFO of work waiting for initialization; it is added to and drained only inside UI-thread
     * posts.
     */
    final LinkedList<Runnable> mDelayedRunList = new LinkedList<>();
    private TextToSpeech.EngineInfo mEngineInfo = null;
    private Context mContext;

    /**
     * Keeps the application context rather than the one passed in, and starts the engine at once
     * with the given engine's name.
     */
    public AndroidTtsEngine(Context context, TextToSpeech.EngineInfo info) {
        if(mContext == null) {
            synchronized (AndroidTtsEngine.class) {
                mContext = context.getApplicationContext();
            }
        }
        mEngineInfo = info;
        startEngine();
    }

    /**
     * Speaks with QUEUE_FLUSH, so anything the engine was still saying is dropped. The task's
     * mUtteranceId is the id later matched by the SpeechTask callbacks. It is carried in a params
     * map before API 21 and as the fourth argument from 21 on.
     */
    final void speakTask(final SpeechTask task) {
        Logger.getInstance().flush();
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                if (mSetEngineError) {
                    // No TextToSpeech callbacks follow in this case, so this error is the only
                    // event the listener gets for the task.
                    task.listener.onSpeakingError(ERROR_NO_ENGINE_SUPPORT, Strings.decode(""));
                    return;
                }
                if(Build.VERSION.SDK_INT < 21) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(Strings.decode(""), task.mUtteranceId);
                    mSpeechSynthesizer.speak(task.text, TextToSpeech.QUEUE_FLUSH, params);
                }else{
                    mSpeechSynthesizer.speak(task.text, TextToSpeech.QUEUE_FLUSH, null, task.mUtteranceId);
                }
            }
        });
    }

    /**
     * When idle, it only sets the rate for the next speak. When the running task already uses
     * mSpeed, nothing happens. Otherwise the current utterance is cancelled and its whole text is
     * spoken again from the start under a new id at the new speed. A paused task is restarted too,
     * because mPause is cleared.
     */
    private void applyPendingSpeed() {
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                if (mRunningTask == null) {
                    applySpeechRate(mSpeed);
                } else {
                    if (Float.compare(mRunningTask.speed, mSpeed) == 0) {
                        return;
                    }
                    // Restart the running task with the new speed
                    applySpeechRate(mSpeed);
                    // Marked before stop() so that callbacks from the stopped utterance are
                    // dropped by the old task.
                    mRunningTask.discard = true;
                    mRunningTask.listener.onSpeakingCancel(mRunningTask.mUtteranceId);
                    mSpeechSynthesizer.stop();
                    mRunningTask = new SpeechTask(mRunningTask, ++mLastTaskId, mSpeed);
                    mPause = false;
                    speakTask(mRunningTask);
                }
            }
        });
    }

    /**
     * Returns an engine only when some installed engine's name contains the decoded string. If
     * several match, the last one in the list wins. It returns null when no engines are listed or
     * none match. tmpTts serves here only to list the engines.
     */
    public static AndroidTtsEngine create(Context context) {
        TextToSpeech tmpTts = new TextToSpeech(context, null);
        List<TextToSpeech.EngineInfo> engines = tmpTts.getEngines();
        if (engines == null || engines.size() == 0) {
            return null;
        }
        TextToSpeech.EngineInfo engineInfo = null;
        for (int i = 0; i < engines.size(); i++) {
            TextToSpeech.EngineInfo info = engines.get(i);
            if (info.name.contains(Strings.decode(""))) {
                engineInfo = info;
            }
        }
        if (engineInfo != null) {
            return new AndroidTtsEngine(context, engineInfo);
        }
        return null;
    }

    @Override
    public boolean isSpeaking() {
        // Stays true while paused and after a task finishes, since neither case clears
        // mRunningTask.
        return mRunningTask != null;
    }

    /**
     * Does nothing when idle or when the task has already finished. Otherwise it reports
     * onSpeakingPaused with the task's text rather than its id. It then swaps in a copy under a
     * new id and stops the engine, so a later resume speaks the whole text again from the start.
     */
    @Override
    public void pauseSpeaking() {
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                if (mRunningTask == null)
                    return;
                if (mRunningTask.playComplete)
                    return;
                if (mRunningTask.listener != null) {
                    mRunningTask.listener.onSpeakingPaused(mRunningTask.text);
                }
                mPause = true;
                mRunningTask.discard = true;
                mRunningTask = new SpeechTask(mRunningTask, ++mLastTaskId, mSpeed);
                mSpeechSynthesizer.stop();
            }
        });
    }

    @Override
    public void resumeSpeaking() {
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                // Acts only when a task is held and the engine is silent. It clears the flags the
                // pause or completion left and respeaks the task's full text.
                if (mRunningTask != null && !mSpeechSynthesizer.isSpeaking()) {
                    mRunningTask.discard=  false;
                    mRunningTask.playComplete = false;
                    mPause = false;
                    speakTask(mRunningTask);
                }
            }
        });
    }

    @Override
    public void stopSpeaking() {
        // A finished task is left in mRunningTask, so in that case this returns without a cancel
        // callback. Otherwise the listener gets onSpeakingCancel, discard drops the stopped
        // utterance's callbacks, and the engine becomes idle.
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                if (mRunningTask == null) {
                    return;
                }
                if (mRunningTask.playComplete) {
                    return;
                }
                mRunningTask.listener.onSpeakingCancel(mRunningTask.mUtteranceId);
                mRunningTask.discard = true;
                mPause = true;
                mSpeechSynthesizer.stop();
                mRunningTask = null;
            }
        });
    }

    @Override
    public void startEngine() {
        // The synthesizer is created only once. Success needs the engine to accept the Chinese
        // locale with LANG_AVAILABLE or LANG_COUNTRY_AVAILABLE; any other result is handled as a
        // failure. Both outcomes post onEngineInit to the UI thread, which releases the queued
        // work.
        if (mSpeechSynthesizer == null) {
            mInitDone = false;
            mSpeechSynthesizer = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        int result = mSpeechSynthesizer.setLanguage(Locale.CHINESE);
                        if (result != TextToSpeech.LANG_AVAILABLE && result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            status = TextToSpeech.ERROR;
                        } else {
                            UiThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener = new EngineProgressListener();
                                    // The progress listener is registered only after a successful
                                    // init, so no utterance callbacks arrive before that.
                                    mSpeechSynthesizer.setOnUtteranceProgressListener(mListener);
                                    onEngineInit(true);
                                    Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), Strings.decode("") + mEngineInfo.name);
                                }
                            });
                        }
                    }
                    if (status != TextToSpeech.SUCCESS) {
                        UiThread.post(new Runnable() {
                            @Override
                            public void run() {
                                onEngineInit(false);
                            }
                        });
                    }
                }
            }, mEngineInfo.name);
        }
    }

    /**
     * Marks initialization done before draining, so any runOnEngineThread call made by a queued
     * runnable is posted rather than queued again. Queued runnables run directly here, in the
     * order they were added.
     */
    private void onEngineInit(boolean success) {
        mInitDone = true;
        mSetEngineError = !success;
        while (!mDelayedRunList.isEmpty()) {
            mDelayedRunList.poll().run();
        }
    }

    // Queues the runnable until the engine has finished initializing
    private void runOnEngineThread(final Runnable runnable) {
        // After init, the runnable goes through two UI posts, so it never runs synchronously in
        // the caller and always runs after work already posted.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                if (!mInitDone) {
                    mDelayedRunList.add(runnable);
                } else {
                    UiThread.post(runnable);
                }
            }
        });
    }

    final void applySpeechRate(float speed) {
        Logger.getInstance().flush();
        // -> [0.5 -> 6.0f]
        float sysSpeed = Math.max(SYS_SPEED_SLOWEST, Math.min(SYS_SPEED_FASTEST, (speed - .6f) / (2f - .6f) * (SYS_SPEED_FASTEST - SYS_SPEED_SLOWEST) + SYS_SPEED_SLOWEST));
        mSpeechSynthesizer.setSpeechRate(sysSpeed);
    }

    @Override
    public float getSpeed() {
        return 0;
    }

    /**
     * Stores the speed, then applies it asynchronously; a running task may be restarted from the
     * beginning of its text.
     */
    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;
        applyPendingSpeed();
    }

    @Override
    public TtsManager.TtsSpeaker getSpeaker() {
        // Starts with an empty name, and the fields stay unfilled when there is no engine info.
        TtsManager.TtsSpeaker speaker = new TtsManager.TtsSpeaker("");
        if (mEngineInfo != null) {
            speaker.mName = mEngineInfo.name;
            speaker.mNickname = mContext.getString(AppResources.StringRes.reading__tts_view__title_xiaoai);
            speaker.mEngineType = Strings.decode("");
            speaker.mField = Strings.decodeField("");
        }
        return speaker;
    }

    @Override
    public void setSpeaker(TtsManager.TtsSpeaker speaker) {
    }

    @Override
    public boolean startSpeaking(final String text, final SpeakingListener listener) {
        if (TextUtils.isEmpty(text)) {
            listener.onSpeakingEnd("");
            return false;
        }
        runOnEngineThread(new Runnable() {
            @Override
            public void run() {
                if (mRunningTask != null) {
                    mRunningTask.discard = true;
                    mRunningTask = null;
                }
                final SpeechTask task = new SpeechTask(text, mSpeed, ++mLastTaskId, listener);
                mRunningTask = task;
                mPause = false;
                speakTask(task);
            }
        });
        return true;
    }

    /**
     * One utterance with its own id. Each callback posts to the UI thread and reaches the listener
     * only if the id matches and discard is false.
     */
    static class SpeechTask {
        public final String text;
        public final float speed;
        public final String mUtteranceId;
        public SpeakingListener listener = null;
        public boolean discard = false;
        public boolean playComplete = false;

        /**
         * Copy with the same text and listener but a new id and speed; discard and playComplete
         * start as false.
         */
        public SpeechTask(SpeechTask task, int id, float speed) {
            this.text = task.text;
            this.speed = speed;
            this.listener = task.listener;
            this.mUtteranceId = Integer.toString(id);
        }

        public SpeechTask(String text, float speed, int id, SpeakingListener listener) {
            this.text = text;
            this.speed = speed;
            this.listener = listener;
            this.mUtteranceId = Integer.toString(id);
        }

        public void onDone(String utteranceId) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(mUtteranceId, utteranceId))
                        return;
                    if (discard)
                        return;
                    // Once set, pauseSpeaking and stopSpeaking ignore this task.
                    playComplete = true;
                    listener.onSpeakingEnd(utteranceId);
                }
            });
        }

        public void onError(String utteranceId, final int tempErrorCode) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(mUtteranceId, utteranceId))
                        return;
                    if (discard)
                        return;
                    listener.onSpeakingError(tempErrorCode, utteranceId);
                }
            });
        }


        public void onError(String utteranceId) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(mUtteranceId, utteranceId))
                        return;
                    if (discard)
                        return;
                    // The engine gave no code on this path, so 0 is reported.
                    listener.onSpeakingError(0, utteranceId);
                }
            });
        }

        public void onStart(String utteranceId) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(mUtteranceId, utteranceId))
                        return;
                    if (discard)
                        return;
                    listener.onSpeakingStart(utteranceId);
                }
            });
        }

        public void onStop(String utteranceId) {
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.equals(mUtteranceId, utteranceId))
                        return;
                    if (discard)
                        return;
                }
            });
        }
    }

    /**
     * Hands each engine callback through runOnEngineThread to whichever task is current when it
     * runs; that task's id check drops callbacks belonging to earlier utterances.
     */
    private class EngineProgressListener extends UtteranceProgressListener {
        @Override
        public void onDone(final String utteranceId) {
            runOnEngineThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTask != null) {
                        mRunningTask.onDone(utteranceId);
                    }
                }
            });
        }

        @Override
        public void onError(final String utteranceId) {
            runOnEngineThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTask != null) {
                        mRunningTask.onError(utteranceId);
                    }
                }
            });
        }

        @Override
        public void onError(final String utteranceId, final int errorCode) {
            runOnEngineThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTask != null) {
                        mRunningTask.onError(utteranceId, errorCode);
                    }
                }
            });
        }

        @Override
        public void onStart(final String utteranceId) {
            runOnEngineThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTask != null) {
                        mRunningTask.onStart(utteranceId);
                    }
                }
            });
        }

        @Override
        public void onStop(final String utteranceId, final boolean interrupted) {
            runOnEngineThread(new Runnable() {
                @Override
                public void run() {
                    if (mRunningTask != null) {
                        mRunningTask.onStop(utteranceId);
                    }
                }
            });
        }
    }
}
