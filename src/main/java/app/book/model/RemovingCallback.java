/*
 * Forwards each outcome to a pending entry. Then, whatever the outcome, it drops that entry from
 * the owner's pending list and its id map and calls finishRemoval.
 */
package app.book.model;

class RemovingCallback implements CategoryCallback {
    final BookItem owner;
    final BookItem.PendingEntry entry;
    final BookItem book;

    RemovingCallback(BookItem owner, BookItem.PendingEntry entry, BookItem book) {
        this.owner = owner;
        this.entry = entry;
        this.book = book;
    }

    /**
     * Runs after the entry's own handler. The id map is keyed by the id of the entry's item.
     */
    private void removeEntry() {
        this.owner.pendingEntries.remove(this.entry);
        this.owner.pendingById.remove(this.entry.item.getId());
        this.owner.finishRemoval(this.owner, this.book);
    }

    @Override
    public void onSuccess() {
        this.entry.onSuccess();
        removeEntry();
    }

    @Override
    public void onFailure() {
        this.entry.onFailure();
        removeEntry();
    }

    @Override
    public void onCancel() {
        this.entry.onCancel();
        removeEntry();
    }
}
