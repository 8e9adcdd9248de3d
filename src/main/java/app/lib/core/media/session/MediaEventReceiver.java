/*
 * Maps two broadcast actions onto the HeadsetListener given to setListener. For the first action,
 * an integer extra picks unplugged when it is 0 and plugged for any other value. For the second
 * action, the default Bluetooth adapter's headset profile state is checked.
 */
package app.lib.core.media.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.reader.core.util.Strings;

public class MediaEventReceiver extends BroadcastReceiver {
    /**
     * Null until set and after clearListener; every callback path checks it before use.
     */
    private HeadsetListener listener;

    public void clearListener() {
        listener = null;
    }

    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Strings.decode("").equals(action)) {
            if (intent.hasExtra(Strings.decode(""))) {
                // The default 0 never applies, because the extra's presence is checked first.
                int state = intent.getIntExtra(Strings.decode(""), 0);

                // Example: a state of 1 or -1 both count as plugged, and only exactly 0 means
                // unplugged.
                if (state == 0 && listener != null) {
                    listener.onHeadsetUnplugged();
                } else if (listener != null) {
                    listener.onHeadsetPlugged();
                }
            }
        } else if (Strings.decode("").equals(action)) {
            BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
            // With no Bluetooth adapter on the device there is nothing to report.
            if (null == bt) return;
            int headsetState = bt.getProfileConnectionState(BluetoothHeadset.HEADSET);
            // Only a fully disconnected headset profile is reported; connected or transitional
            // states are ignored.
            if (headsetState == BluetoothHeadset.STATE_DISCONNECTED && listener != null) {
                listener.onBluetoothDisconnected();
            }
        }
    }
}
