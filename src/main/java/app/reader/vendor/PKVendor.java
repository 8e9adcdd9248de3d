package app.reader.vendor;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Downloads an advertised app's package where no vendor download service is present: the system
 * download manager fetches it and shows its progress in a notification.
 */
public class PKVendor {
    private final Context context;

    private PKVendor(Context context) {
        // The application context keeps the instance from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public static PKVendor get(Context context) {
        // A new instance on every call; nothing is cached.
        return new PKVendor(context);
    }

    /** Starts the download of url under the given title; returns its id, or -1 when none started. */
    public long showDownloadNotification(String url, String title, String packageName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns -1 both when the device has no download service and when url is empty, and no
        // request is made in either case.
        if (manager == null || TextUtils.isEmpty(url)) {
            return -1;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(packageName);
        // Marks the fetched file as an Android package.
        request.setMimeType("application/vnd.android.package-archive");
        // The notification shows during the download and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        return manager.enqueue(request);
    }
}
