/*
 * Android service that registers as a listener of the Selection singleton while it runs, and stops
 * itself whenever Selection reports no listeners. It does nothing while DkApp is not ready:
 * onCreate stops at once without registering, and onDestroy then skips the removal, so
 * registration and removal stay paired.
 */
package app.book.model;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.duokan.reader.DkApp;

import app.core.reader.common.lifecycle.service.FeatureHost;

public class NoteSyncService extends Service implements FeatureHost {
    /**
     * A plain Binder returned to every client; it exposes no calls of its own.
     */
    private Binder binder;

    public NoteSyncService() {
        this.binder = new Binder();
    }

    // stops the service once no listener is left
    private void stopIfIdle() {
        if (Selection.getInstance().getListeners().isEmpty())
            stopSelf();
    }

    @Override
    public void onStateChanged() {
        stopIfIdle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (!DkApp.get().isReady()) {
            stopSelf();
            return;
        }
        Selection.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!DkApp.get().isReady()) {
            return;
        }
        Selection.getInstance().removeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DkApp.get().isReady()) {
            stopIfIdle();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
