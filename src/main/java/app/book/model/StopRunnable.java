/*
 * Posted by ActionHandler on stop. Like CancelRunnable, it deselects the session item and reports
 * an error through showError unless the cancel token is cancelled.
 */
package app.book.model;

import app.reader.core.common.task.event.SessionItem;

class StopRunnable
    implements Runnable
{
    final SessionItem       sessionItem;
    final ActionHandler actionHandler;

    StopRunnable(ActionHandler actionHandler, SessionItem sessionItem)
    {
        super();
        this.actionHandler = actionHandler;
        this.sessionItem = sessionItem;
    }

    @Override
    public void run()
    {
        // Deselection runs first and regardless of the token state.
        Selection.getInstance().deselect(sessionItem);
        if (!actionHandler.cancelToken.isCancelled()) {
            actionHandler.pageHit.showError("");
        }
    }
}
