/*
 * Forwards every SessionItem call, verdicts and event callbacks alike, unchanged to a wrapped
 * session, so it can stand wherever a SessionItem is expected. The type parameters are not used by
 * any member.
 */
package app.privacy.reader.common.async.work;

public class DownloadEntry<TStubItem extends Item, TItem extends TStubItem> implements SessionItem {

    /**
     * Every call goes to this session; a null one makes each method throw NullPointerException.
     */
    private final SessionItem item;

    public DownloadEntry(SessionItem item) {
        this.item = item;
    }

    @Override
    public Outcome evaluate(Item source, Item.Step step) {
        return item.evaluate(source, step);
    }

    @Override
    public void onStarted(Item source) {
        item.onStarted(source);
    }

    @Override
    public void onPaused(Item source) {
        item.onPaused(source);
    }

    @Override
    public void onUpdated(Item source) {
        item.onUpdated(source);
    }

    @Override
    public void onFinished(Item source) {
        item.onFinished(source);
    }

    @Override
    public void onStopped(Item source) {
        item.onStopped(source);
    }

    @Override
    public void onError(Item source) {
        item.onError(source);
    }

    @Override
    public void onRetry(Item source) {
        item.onRetry(source);
    }
}
