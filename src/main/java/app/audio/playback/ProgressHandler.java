/*
 * Carries download progress from worker threads to the main looper as bundles holding a chapter id
 * and a percentage. Each message reaches the current listener only when the listener's chapter id
 * matches.
 */
package app.audio.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.reader.core.util.Strings;
import app.reader.common.util.UiThread;

class ProgressHandler extends Handler {
    private DownloadManager.ChapterListener listener;

    public ProgressHandler() {
        // Bound to the main looper so handleMessage runs on the main thread whichever thread
        // sends.
        super(Looper.getMainLooper());
    }

    public void sendProgress(final String chapterFile, int progress) {
        final Message message = new Message();
        final Bundle data = new Bundle();
        data.putString(Strings.lookup(""), chapterFile);
        data.putInt(Strings.lookup(""), progress);
        message.setData(data);
        sendMessage(message);
    }

    public void setListener(DownloadManager.ChapterListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        final String chapterFile = message.getData().getString(Strings.lookup(""));
        final int progress = message.getData().getInt(Strings.lookup(""));
        // Messages with an empty id, or arriving when no listener is set, are dropped. The
        // listener is read when the message is handled, so it may be newer than the one current at
        // send time.
        if (!TextUtils.isEmpty(chapterFile) && listener != null) {
            if (TextUtils.equals(listener.getChapterId(), chapterFile)) {
                UiThread.runOnUiThread(() -> listener.onProgress(progress));
            }
        }
    }
}
