package app.sdk.core.util.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duokan.reader.DkApp;

/**
 * The device's network state as the landing-page request reports it: enabled while the active
 * network is Wi-Fi.
 */
public class PointLong {
    private static final PointLong instance = new PointLong();

    public static PointLong getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        ConnectivityManager manager = (ConnectivityManager) DkApp.get()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as off.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A mobile connection gives false even while it is connected.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
