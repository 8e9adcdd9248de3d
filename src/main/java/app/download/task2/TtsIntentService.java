/*
 * Handles intents on the IntentService worker thread by deferring the work until the app reports
 * it is ready, then dispatching on the intent's action to the DownloadTaskManager singleton. Two
 * actions retry completed tasks and two retry failed ones; in each pair, one also opens the
 * manager's succeeded or failed intent. A fifth action only opens the running intent, and any
 * other action does nothing.
 */
package app.download.task2;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.reader.core.util.Strings;
import app.reader.domain.personal.downloads.DownloadTaskManager;

public class TtsIntentService extends IntentService {

    public TtsIntentService() {
        super(TtsIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The intent is final so the deferred Runnable can read it after onHandleIntent returns.
        // Each branch checks the stored intent for null before calling startActivity.
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadTaskManager.getInstance().retryCompleted();
                    if (DownloadTaskManager.getInstance().getSucceededIntent() != null) {
                        startActivity(DownloadTaskManager.getInstance().getSucceededIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadTaskManager.getInstance().retryCompleted();
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadTaskManager.getInstance().retryFailed();
                    if (DownloadTaskManager.getInstance().getFailedIntent() != null) {
                        startActivity(DownloadTaskManager.getInstance().getFailedIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadTaskManager.getInstance().retryFailed();
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    if (DownloadTaskManager.getInstance().getRunningIntent() != null) {
                        startActivity(DownloadTaskManager.getInstance().getRunningIntent());
                    }
                }
            }
        });
    }
}
