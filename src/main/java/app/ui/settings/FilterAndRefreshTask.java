/*
 * Second step of a book load, posted to the UI thread by LoadBooksTask. It hands the three split
 * lists to the adapter's listener through sortAndApply, together with a SearchHintUpdater that
 * reaches the lists back through this task.
 */
package app.ui.settings;

class FilterAndRefreshTask implements Runnable
{
    final LoadBooksTask task;

    FilterAndRefreshTask(LoadBooksTask book)
    {
        super();
        this.task = book;
    }

    @Override
    public void run()
    {
        app.ui.settings.LoadBooksTask task = this.task;

        final app.ui.settings.SearchHintUpdater updater = new app.ui.settings.SearchHintUpdater(this);

        task.adapter.getListener().sortAndApply(task.books,
                task.matched,
                task.gifts,
                updater);
    }

}
