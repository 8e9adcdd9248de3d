/*
 * Posted by ActionHandler on start. It deselects the session item, then, if the cancel token is
 * still live, calls loadPages on the page with the handler's reset, force, mode, snapshot and
 * token.
 */
package app.book.model;

import app.reader.core.common.task.event.SessionItem;

class StartRunnable
    implements Runnable
{
    final SessionItem        sessionItem;
    final ActionHandler actionHandler;

    StartRunnable(ActionHandler actionHandler, SessionItem sessionItem)
    {
        super();
        this.actionHandler = actionHandler;
        this.sessionItem = sessionItem;
    }

    @Override
    public void run()
    {
        // Deselection is unconditional and happens before the token check, so a cancelled start
        // still clears the item.
        Selection.getInstance().deselect(sessionItem);
        if (!actionHandler.cancelToken.isCancelled()) {
            actionHandler.pageHit.loadPages(
                actionHandler.reset,
                actionHandler.force,
                actionHandler.mode,
                actionHandler.accountSnapshot, actionHandler.cancelToken);
        }
    }
}
