/*
 * Ignores all three outcomes; SyncObserverImpl hands it to postCallback after it rewrites merged
 * annotation rows.
 */
package app.book.model;

class EmptySyncCallback implements CategoryCallback {
    final SyncObserverImpl owner;

    EmptySyncCallback(SyncObserverImpl observer) {
        this.owner = observer;
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onCancel() {
    }
}
