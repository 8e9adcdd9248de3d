/*
 * Reports whether the device currently has a connected network, by asking the system's
 * ConnectivityManager on each call.
 */
package app.reader.core.util.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duokan.reader.DkApp;

/** The device's network: active while a network is connected. */
public class StateMonitor {
    private static final StateMonitor instance = new StateMonitor();

    public static StateMonitor getInstance() {
        return instance;
    }

    public boolean isActive() {
        ConnectivityManager manager = (ConnectivityManager) DkApp.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager or no active network, the state counts as inactive.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
