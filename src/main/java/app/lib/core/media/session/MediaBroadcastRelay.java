/*
 * Holds a static listener list and hands every non-null broadcast this receiver gets to each
 * listener, posted to the UI thread. Listeners join and leave through the static methods.
 */
package app.lib.core.media.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

import app.reader.common.util.UiThread;

/**
 * Relays received broadcasts to the registered listeners on the UI thread.
 */
public class MediaBroadcastRelay extends BroadcastReceiver {
    /**
     * Copy-on-write, so the UI-thread loop can iterate over a snapshot while other threads add or
     * remove listeners.
     */
    static CopyOnWriteArrayList<BroadcastListener> listeners = new CopyOnWriteArrayList<BroadcastListener>();

    public static final void addListener(BroadcastListener listener) {
        assert (listener != null);
        // addIfAbsent keeps a listener from being registered twice, so it is notified once per
        // broadcast.
        listeners.addIfAbsent(listener);
    }

    public static final void removeListener(BroadcastListener listener) {
        assert (listener != null);
        listeners.remove(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        // The context and intent are captured and delivered later on the UI thread, not inside
        // onReceive itself.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastListener listener : listeners) {
                    listener.onReceive(context, intent);
                }
            }
        });
    }
}
