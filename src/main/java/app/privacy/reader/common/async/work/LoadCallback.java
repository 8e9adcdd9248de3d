/*
 * Declares what a work runner offers: starting on a pool, cancelling, interrupting, and managing
 * the sessions that receive its state callbacks.
 */
package app.privacy.reader.common.async.work;

import java.util.concurrent.ThreadPoolExecutor;

public interface LoadCallback<TItem extends Item> {
    void start(ThreadPoolExecutor executor);
    void addSession(SessionItem inspector);
    void cancel(boolean force);
    TItem getItem();
    void notifySession(SessionItem listener);
    void interrupt();
    void removeSession(SessionItem inspector);
}
