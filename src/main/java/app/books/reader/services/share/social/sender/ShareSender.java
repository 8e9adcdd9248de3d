package app.books.reader.services.share.social.sender;

import app.reader.core.thread.ThreadPool;

/**
 * Sends shares to the social app; remembers whether that app is installed until told that the
 * installed packages changed.
 */
public class ShareSender {
    private final boolean enabled;
    private volatile Boolean installed;

    ShareSender(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Forgets, off the UI thread, whether the social app is installed; the next share looks again. */
    public void asyncResetInstalledStatus() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                installed = null;
            }
        });
    }
}
