/*
 * A fluent builder for DownloadRequest: each setter stores one value and returns the builder for
 * chaining, and the callback, listener and resumable flag may stay unset as null or false.
 */
package app.audio.playback;

import app.book.model.CloudChapterBook;

public class DownloadRequestBuilder {
    private CloudChapterBook.ChapterInfo chapterInfo;
    private Runnable callback;
    private boolean resumable;
    private DownloadManager.ChapterListener listener;

    public DownloadRequestBuilder setCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public DownloadRequestBuilder setChapterInfo(CloudChapterBook.ChapterInfo chapterInfo) {
        this.chapterInfo = chapterInfo;
        return this;
    }

    public DownloadRequestBuilder setListener(DownloadManager.ChapterListener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadRequestBuilder setResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest build() {
        // Only the chapter info is required; without it build returns null, so callers must check
        // before enqueueing.
        if (this.chapterInfo == null) {
            return null;
        }
        return new DownloadRequest(this.chapterInfo, this.callback, this.resumable, this.listener);
    }
}
