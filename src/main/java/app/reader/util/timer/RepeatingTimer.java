package app.reader.util.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A timer on the main thread: {@link #schedule} makes it go off once after a delay (a later schedule
 * replaces an earlier one); the listener schedules it again to repeat.
 */
public class RepeatingTimer {
    private final RepeatingTimerListener listener;
    private final int what;
    /**
     * The main looper means onTick always runs on the main thread, whatever thread called
     * schedule.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is not inspected: every message this handler gets is a tick.
            listener.onTick(RepeatingTimer.this);
        }
    };

    public RepeatingTimer(RepeatingTimerListener listener, int what) {
        this.listener = listener;
        this.what = what;
    }

    public void schedule(long delayMillis) {
        // Removing first keeps at most one pending tick, so a new schedule replaces the old delay
        // rather than adding a second tick.
        handler.removeMessages(what);
        handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public void cancel() {
        handler.removeMessages(what);
    }
}
