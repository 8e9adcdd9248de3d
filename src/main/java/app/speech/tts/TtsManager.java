package app.speech.tts;

import android.content.Context;
import android.content.Intent;

import app.reader.common.util.UiThread;

/**
 * Reading aloud: the speakers (the system's text-to-speech engine), the speed and the sleep timer.
 * Speaking a text starts the playback service (its notification keeps the app in the foreground);
 * stopping stops it.
 */
public class TtsManager {
    private static TtsManager instance = null;
    private final Context context;
    private TtsEngine engine = null;
    private float speed = 1.0f;
    private long timerMillis = 0;
    private boolean speaking = false;
    private boolean paused = false;
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            // Cleared before stop(), so getTimerMillis() shows no timer once the time is up.
            timerMillis = 0;
            stop();
        }
    };
    private Class<?> serviceClass = null;

    /** A voice of an engine: its engine's name, the name shown, its engine type and field. */
    public static class TtsSpeaker {
        public String mName;
        public String mNickname = "";
        public String mEngineType = "";
        public String mField = "";

        public TtsSpeaker(String name) {
            mName = name;
        }
    }

    TtsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TtsManager get(Context context) {
        // Remade when called with another application context; the old manager's engine and state
        // are left behind.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TtsManager(context);
        }
        return instance;
    }

    /** The manager that the reader made (null before it first reads aloud). */
    public static synchronized TtsManager getInstance() {
        return instance;
    }

    /** The service that plays in the foreground while the text is spoken. */
    public void setPlaybackService(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /** The system's engine, made on first use; null where the device has none. */
    public TtsEngine getEngine() {
        if (engine == null) {
            engine = AndroidTtsEngine.create(context);
            if (engine != null) {
                // A new engine takes the speed that was set before it existed.
                engine.setSpeed(speed);
            }
        }
        return engine;
    }

    public TtsSpeaker getSpeaker() {
        // getEngine() creates the engine, so the field is set when it is read after that call.
        return getEngine() == null ? null : engine.getSpeaker();
    }

    /** The voice that speaks: the engine's, else a voice with no name of its own. */
    public TtsSpeaker getCurrentSpeaker() {
        TtsSpeaker speaker = getSpeaker();
        return speaker != null ? speaker : new TtsSpeaker("");
    }

    /** Speaks the text (the page read); false where there is no engine or no text. */
    public boolean speak(String text, SpeakingListener listener) {
        if (getEngine() == null || !engine.startSpeaking(text, listener)) {
            return false;
        }
        // Marked as speaking only once the engine has accepted the text.
        speaking = true;
        paused = false;
        if (serviceClass != null) {
            // Started on every successful speak, also when it was already speaking.
            context.startService(new Intent(context, serviceClass));
        }
        return true;
    }

    public void pause() {
        // The engine is never null while speaking is true, since speaking is set only after
        // getEngine() returned an engine.
        if (speaking && !paused) {
            engine.pauseSpeaking();
            paused = true;
        }
    }

    public void resume() {
        if (speaking && paused) {
            engine.resumeSpeaking();
            paused = false;
        }
    }

    /** Stops speaking and the playback service. */
    public void stop() {
        // Stopping when not speaking does nothing, not even cancelling the sleep timer.
        if (!speaking) {
            return;
        }
        engine.stopSpeaking();
        speaking = false;
        paused = false;
        // The timer is cancelled, but timerMillis keeps its value.
        UiThread.handler().removeCallbacks(timeUp);
        if (serviceClass != null) {
            context.stopService(new Intent(context, serviceClass));
        }
    }

    public boolean isSpeaking() {
        return speaking;
    }

    public boolean isPaused() {
        return paused;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        // The speed is kept even without an engine, and getEngine() passes it to the engine it
        // makes.
        if (engine != null) {
            engine.setSpeed(speed);
        }
    }

    /** Stops reading aloud after the time (0: no timer). */
    public void setTimer(long millis) {
        // Any earlier timer is cancelled first, so only the last one set runs.
        UiThread.handler().removeCallbacks(timeUp);
        timerMillis = millis;
        // Zero or a negative time sets no timer.
        if (millis > 0) {
            UiThread.postDelayed(timeUp, millis);
        }
    }

    public long getTimerMillis() {
        return timerMillis;
    }
}
