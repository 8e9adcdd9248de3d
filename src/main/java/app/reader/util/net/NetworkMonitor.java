/*
 * A single shared instance answers connectivity questions on demand from the system services,
 * caching nothing.
 */
package app.reader.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.duokan.reader.DkApp;

/** Tells whether the device is on a network now. */
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) DkApp.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    /** The device's address on its local network (the first site-local IPv4 one), or null while it has none. */
    public java.net.InetAddress getLocalAddress() {
        try {
            for (java.net.NetworkInterface face : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(face.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address && address.isSiteLocalAddress()) {
                        return address;
                    }
                }
            }
        } catch (java.net.SocketException | NullPointerException e) {
            return null;
        }
        return null;
    }
}
