/*
 * Describes one chapter download: the chapter, an optional completion callback, a resumable flag
 * and an optional progress listener, plus a cancelled flag guarded by the instance lock.
 */
package app.audio.playback;

import android.text.TextUtils;

import java.io.File;

import app.book.model.CloudChapterBook;
import app.api.book.AppConfig;
import app.reader.core.util.Strings;

public class DownloadRequest {
    final CloudChapterBook.ChapterInfo chapterInfo;
    final Runnable callback;
    final boolean resumable;
    final DownloadManager.ChapterListener listener;
    private boolean cancelled = false;

    DownloadRequest(CloudChapterBook.ChapterInfo chapterInfo, Runnable callback, boolean resumable, DownloadManager.ChapterListener listener) {
        this.chapterInfo = chapterInfo;
        this.callback = callback;
        this.resumable = resumable;
        this.listener = listener;
    }

    public String getChapterId() {
        // The file path doubles as the chapter id that ProgressHandler matches against the
        // listener.
        return chapterInfo.getFilePath();
    }

    public boolean hasDownloadUrl() {
        // Without chapter info or a non-empty URL, DownloadManager skips the network and hands the
        // request over directly.
        return chapterInfo.info != null && !TextUtils.isEmpty(chapterInfo.info.url);
    }

    public File getFile() {
        // Built on each call, so it reflects the path change made after a finished download is
        // renamed.
        return new File(chapterInfo.path);
    }

    public boolean isReady() {
        return chapterInfo.isDownloaded();
    }

    public synchronized boolean isCancelled() {
        // Also reports cancelled whenever the app config is disabled, even if cancel was never
        // called.
        return cancelled || !AppConfig.getInstance().isEnabled();
    }

    public synchronized void cancel() {
        this.cancelled = true;
    }

    @Override
    public String toString() {
        return Strings.lookup("") + chapterInfo.path;
    }
}
