/*
 * Keeps per-package state for downloads that ad clicks start: a listener map, a set of packages
 * downloading and a set of packages the market refused. startDownload registers a card's listener
 * under the item's origin and marks it downloading. The on... event methods look the listener up
 * by package name and forward the stage, so a card hears events only when that name equals the
 * origin it registered under. An event for a package with no listener still updates the sets but
 * notifies nobody. The log methods write event lines and touch no state.
 */
package ad.landing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Follows the downloads that ad clicks start, one per app package: it keeps each package's listener
 * and passes on the download service's events to it.
 */
public class AdSizeProvider {
    /** The stages of one download, as an ad card shows them. */
    public interface DownloadListener {
        void onDownloadStart();

        void onProgress(int progress);

        void onPending();

        void onDownloadCancel();

        void onDownloadFail();

        void onInstalled();

        void onReset();

        void onDownloadComplete();

        void onDownloadDenied();

        void onDownloadPaused();

        void onDownloadResumed();
    }

    /**
     * Filled by startDownload under the item's origin and read by package name on each event. An
     * entry stays until onInstallSucceeded removes it, so a cancel or failure keeps the listener,
     * and a later startDownload for the same key replaces it.
     */
    private final Map<String, DownloadListener> listeners = new HashMap<>();
    private final Map<String, ItemInfo> pending = new HashMap<>();
    /**
     * Added by startDownload or onDownloadStarted; dropped on finish, cancel, failure, install or
     * denial.
     */
    private final Set<String> downloading = new HashSet<>();
    /**
     * Nothing here removes a package once added, so shouldLaunchDirectly stays true for it for
     * this object's life.
     */
    private final Set<String> denied = new HashSet<>();

    public boolean isDownloading(String packageName) {
        return downloading.contains(packageName);
    }

    /**
     * onPending is called at once, before any service event arrives, so the card shows a waiting
     * state straight away.
     */
    public void startDownload(ItemInfo item, DownloadListener listener) {
        listeners.put(item.origin, listener);
        downloading.add(item.origin);
        pending.remove(item.origin);
        listener.onPending();
    }

    /** Remembers an item whose app is neither installed nor downloading, for the next click. */
    public void prepareDownload(ItemInfo item) {
        pending.put(item.origin, item);
    }

    /** True once the market refused the download: the item's link is opened instead. */
    public boolean shouldLaunchDirectly(String packageName) {
        return denied.contains(packageName);
    }

    /**
     * Marks the package downloading even when startDownload was never called for it, so
     * isDownloading also reports such downloads.
     */
    public void onDownloadStarted(String packageName) {
        downloading.add(packageName);
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadStart();
        }
    }

    public void onDownloadProgress(String packageName, int progress) {
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    public void onDownloadPaused(String packageName) {
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadPaused();
        }
    }

    public void onDownloadResumed(String packageName) {
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadResumed();
        }
    }

    public void onDownloadSucceeded(String packageName) {
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadComplete();
        }
    }

    /**
     * Only clears the downloading mark: no listener is told, unlike a cancel or a failure.
     */
    public void onDownloadFinished(String packageName) {
        downloading.remove(packageName);
    }

    public void onDownloadCancelled(String packageName) {
        downloading.remove(packageName);
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadCancel();
        }
    }

    public void onDownloadFailed(String packageName) {
        downloading.remove(packageName);
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadFail();
        }
    }

    /**
     * The listener is removed as it is notified, so any later event for this package reaches
     * nobody until startDownload registers one again.
     */
    public void onInstallSucceeded(String packageName) {
        downloading.remove(packageName);
        DownloadListener listener = listeners.remove(packageName);
        if (listener != null) {
            listener.onInstalled();
        }
    }

    /**
     * The refusal is recorded before the listener runs, so shouldLaunchDirectly already answers
     * true if the listener asks it.
     */
    public void onMarketDownloadDenied(String packageName) {
        downloading.remove(packageName);
        denied.add(packageName);
        DownloadListener listener = listeners.get(packageName);
        if (listener != null) {
            listener.onDownloadDenied();
        }
    }

    /** The reading view's word of an app's ad, for the log, while the system ad service is away. */
    public void logImpression(String packageName) {
        log("impression", packageName);
    }

    public void logClick(String packageName) {
        log("click", packageName);
    }

    public void logExposure(String packageName) {
        log("exposure", packageName);
    }

    private void log(String event, String packageName) {
        Logger.getInstance().log(LogLevel.EVENT, "AdSizeProvider", "%s %s", event, packageName);
    }
}
