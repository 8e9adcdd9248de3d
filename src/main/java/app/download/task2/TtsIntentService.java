package app.download.task2;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import app.common.Strings;

public class TtsIntentService extends IntentService {

    public TtsIntentService() {
        super(TtsIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadNotifier.getInstance().retryCompleted();
                    if (DownloadNotifier.getInstance().getSucceededIntent() != null) {
                        startActivity(DownloadNotifier.getInstance().getSucceededIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadNotifier.getInstance().retryCompleted();
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadNotifier.getInstance().retryFailed();
                    if (DownloadNotifier.getInstance().getFailedIntent() != null) {
                        startActivity(DownloadNotifier.getInstance().getFailedIntent());
                    }
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    DownloadNotifier.getInstance().retryFailed();
                } else if (TextUtils.equals(intent.getAction(), Strings.decode(""))) {
                    if (DownloadNotifier.getInstance().getRunningIntent() != null) {
                        startActivity(DownloadNotifier.getInstance().getRunningIntent());
                    }
                }
            }
        });
    }
}
