/*
 * Runs after a cancel notification. It deselects the session item and, unless the shared cancel
 * token is already cancelled, reports an error through the page's showError.
 */
package app.book.model;

import app.reader.core.common.task.event.SessionItem;

class CancelRunnable
    implements Runnable
{
    final SessionItem       sessionItem;
    final ActionHandler actionHandler;

    CancelRunnable(ActionHandler actionHandler, SessionItem sessionItem)
    {
        super();
        this.actionHandler = actionHandler;
        this.sessionItem = sessionItem;
    }

    @Override
    public void run()
    {
        // Deselection is unconditional, so the item is cleared even when the error is suppressed.
        Selection.getInstance().deselect(sessionItem);
        if (!actionHandler.cancelToken.isCancelled()) {
            actionHandler.pageHit.showError("");
        }
    }
}
