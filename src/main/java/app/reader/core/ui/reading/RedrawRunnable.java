/*
 * Posted by IdleCallback. Off the main thread, as reported by the selector's handle, it clears
 * redrawPending and scrolls the page view to (0, page count); on the main thread it does nothing.
 */
package app.reader.core.ui.reading;

class RedrawRunnable implements Runnable
{
    final IdleCallback callback;

    RedrawRunnable(final IdleCallback callback)
    {
        super();
        this.callback = callback;
    }

    @Override
    public void run()
    {
        if (callback.handler.selector.handle.isMainThread())
        {
            return;
        }
        callback.handler.redrawPending = false;
        callback.handler.selector.pageView.scrollTo(0,
            callback.handler.selector.pageView.getPageCount());
    }
}
