/*
 * Receives broadcasts that carry a status code and a package name, and passes failures and
 * successes for other apps' packages to MarketDownloadManager once the app is ready. Broadcasts
 * about this app's own package are dropped, and any exception during handling is swallowed.
 */
package ad.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.reader.core.util.Strings;

public class AdActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                // A missing extra yields -1, which is neither a failure nor a success code below,
                // so nothing is reported.
                final int status = intent.getIntExtra(Strings.decode(""), -1);
                final String packageName = intent.getStringExtra(Strings.decode(""));
                if (TextUtils.equals(packageName, context.getPackageName())) {
                    return;
                }
                // The status and package name are read now, while the intent is in hand, and the
                // reporting waits until the app is ready.
                DkApp.get().runWhenAppReady(new Runnable() {
                    @Override
                    public void run() {
                        // Statuses -8, -4 and -2 report a failure, and only 4 reports a success;
                        // for example, -1 or 3 report nothing.
                        if (status != -8 && status != -4 && status != -2) {
                            if (status == 4) {
                                MarketDownloadManager.getInstance().notifySuccess(packageName);
                            }
                        } else {
                            MarketDownloadManager.getInstance().notifyFailure(packageName);
                        }
                    }
                });
            }
        } catch (Throwable th) {
        }
    }
}
