package com.xiaomi.mipush.sdk.help;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push SDK's help service (no registry serves the SDK), which the push service
 * of another app may start to keep the app's channel alive: it runs and offers no binding.
 */
public class HelpService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
}
