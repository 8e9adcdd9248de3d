/*
 * Coordinates app downloads through an external market app and keeps callbacks per package.
 * requestDownload first fetches parameters over the network with AdFetcher. startMarketDownload
 * then checks the market package, builds a market URI and stores the caller's listener under the
 * package name. Outcomes arrive later through notifySuccess or notifyFailure, which call and then
 * drop every listener stored for that package. init must set the single instance before
 * getInstance can return it.
 */
package ad.landing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.duokan.reader.DkApp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import app.api.book.ApiConstants;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.privacy.ActivityUtils;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class MarketDownloadManager implements PlaybackControl {
    private static final SingletonHolder instance = new SingletonHolder();
    /**
     * Maps a package name to the listeners waiting on it; addListener creates each list on first
     * use, and notification removes the whole entry.
     */
    private final HashMap<String, List<MarketDownloadListener>> listeners = new HashMap<>();

    private MarketDownloadManager() {

    }

    public static void init() {
        instance.set(new MarketDownloadManager());
    }

    private boolean isMarketInstalled(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    Strings.decode(""), 0);
            // Requires both that the package exists and that its version code reaches the fixed
            // minimum; a missing package yields false through the caught exception.
            return pi != null && pi.versionCode >= 1914108;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startMarketDownload(String packageName,
                                     String referrer,
                                     NameValuePair2 params,
                                     MarketDownloadListener listener) {
        try {
            if (isMarketInstalled(DkApp.get())) {
                final Intent pureIntent = new Intent();
                // The URI joins fixed pieces with packageName, params.name, params.value and
                // referrer. params must be non-null, or the outer catch swallows the exception and
                // nothing is stored.
                pureIntent.setData(Uri.parse(
                        Strings.decode("") + packageName +
                                Strings.decode("") + params.name + Strings.decode("") + params.value +
                                Strings.decode("") + referrer)
                );
                pureIntent.setPackage(Strings.decode(""));
                // The listener is stored only when some activity can handle the intent, so
                // notifications for an unhandled request never reach it.
                if (ActivityUtils.canHandleIntent(DkApp.get().getTopActivity(), pureIntent) ) {
                    if (listener != null) {
                        this.addListener(packageName, listener);
                    }
                }
            } else {
                // When the market check fails, the caller's listener is neither stored nor told of
                // failure; only a toast is shown.
                Toast.makeText(
                        DkApp.get(),
                        DkApp.get().getString(
                                AppResources.StringRes.general__mimarket_download_not_supported
                        ), Toast.LENGTH_SHORT
                ).show();
            }
        } catch (Throwable t) {

        }
    }

    public static MarketDownloadManager getInstance() {
        return (MarketDownloadManager) instance.get();
    }

    public void notifySuccess(String packageName) {
        try {
            // For a package with no stored listeners the lookup is null and the loop throws; the
            // catch turns the call into a no-op.
            List<MarketDownloadListener> children = listeners.get(packageName);
            for (MarketDownloadListener listener : children) {
                listener.onSuccess();
            }
            listeners.remove(packageName);
        } catch (Throwable t) {

        }
    }

    public void requestDownload(final String packageName,
                                final String referrer,
                                final MarketDownloadListener listener) {
        new SessionTask(ApiConstants.baseUrl) {

            ValueHolder holder;

            @Override
            protected void onSessionTry() throws Exception {
                holder = new AdFetcher(this).requestAd(packageName);
            }

            @Override
            protected void onSessionSucceeded() {
                // A status of 0 means the fetched value holds the NameValuePair2 needed for the
                // URI. Any other status only shows a toast with the code and does not call the
                // listener.
                if (holder.statusCode == 0) {
                    startMarketDownload(packageName, referrer, (NameValuePair2) holder.value, listener);
                } else {
                    Toast.makeText(
                            DkApp.get(),
                            DkApp.get().getString(
                                    AppResources.StringRes.general__shared__unknown_error_code,
                                    holder.statusCode
                            ), Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            protected void onSessionFailed() {
                // Only a failed network session reports onFailure straight to the caller.
                if (listener != null) {
                    listener.onFailure();
                }
            }
        }.open();
    }

    public void addListener(String packageName, MarketDownloadListener listener) {
        List<MarketDownloadListener> children = listeners.get(packageName);
        if (children == null) {
            children = new LinkedList<>();
            listeners.put(packageName, children);
        }
        children.add(listener);
    }

    public void notifyFailure(String packageName) {
        try {
            List<MarketDownloadListener> children = listeners.get(packageName);
            for (MarketDownloadListener listener : children) {
                listener.onFailure();
            }
            listeners.remove(packageName);
        } catch (Throwable t) {

        }
    }

}
