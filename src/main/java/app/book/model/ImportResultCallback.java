/*
 * Completes the import chain. When gift-book loading succeeds and the token is live, it applies
 * pages with the parameters held by the originating ImportCallback, then clears the page's busy
 * flag.
 */
package app.book.model;

class ImportResultCallback
    implements app.reader.core.common.task.callback.CommentCallback
{

    final ImportCallback importCallback;

    ImportResultCallback(ImportCallback callback)
    {
        super();
        this.importCallback = callback;
    }

    @Override
    public void onFailure(int statusCode, String log)
    {
        if (!importCallback.cancelToken.isCancelled()) {
            importCallback.pageHit.showError(log);
        }
    }

    @Override
    public void onSuccess(Object status)
    {
        if (!importCallback.cancelToken.isCancelled()) {
            importCallback.pageHit.applyPages(
                importCallback.reset, importCallback.force, importCallback.mode, importCallback.accountSnapshot, importCallback.cancelToken);
            // Busy is cleared only on this path, after applyPages. Failure and cancellation leave
            // the flag as it was.
            importCallback.pageHit.setBusy(false);
        }
    }
}
