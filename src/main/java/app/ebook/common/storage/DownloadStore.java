package app.ebook.common.storage;

import android.Manifest;
import android.content.pm.PackageManager;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import app.reader.core.lifecycle.PayActivity;

/** The shared storage that downloads go to: whether it can be written, and asking for it. */
public class DownloadStore {
    /**
     * Made eagerly and holds no state, so one shared instance serves every caller.
     */
    private static final DownloadStore instance = new DownloadStore();

    public static DownloadStore getInstance() {
        return instance;
    }

    /** The storage is mounted and the app may write it. */
    public boolean isWritable() {
        return ReaderEnv.get().isExternalStorageMounted()
                && DkApp.get().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the activity's user for the storage permission where it is not given; the callback hears whether it is writable then. */
    public void ensureWritable(PayActivity activity, final DownloadCallback callback) {
        // Already writable: succeeds at once, without asking the user.
        if (isWritable()) {
            callback.onSuccess();
            return;
        }
        // Without an activity nobody can be asked, and a permission cannot make unmounted storage
        // writable, so it fails here.
        if (activity == null || !ReaderEnv.get().isExternalStorageMounted()) {
            callback.onFail();
            return;
        }
        activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        if (isWritable()) {
            callback.onSuccess();
        } else {
            callback.onFail();
        }
    }
}
