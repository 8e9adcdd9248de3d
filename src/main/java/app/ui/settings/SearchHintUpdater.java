/*
 * Last step of a book load, on the UI thread. It installs the three lists into the adapter, stops
 * its refresh indicator, notifies it, then shows the total book count in the search hint.
 */
package app.ui.settings;

import app.res.R;

class SearchHintUpdater implements Runnable
{
    final app.ui.settings.FilterAndRefreshTask task;

    SearchHintUpdater(app.ui.settings.FilterAndRefreshTask task)
    {
        super();
        this.task = task;
    }

    @Override
    public void run()
    {
        app.ui.settings.LoadBooksTask task = this.task.task;
        app.ui.settings.PurchasedBooksView view = task.owner;

        // The lists are assigned before notifyDataChanged so the rebuilt rows read the new data.
        // Example: 3, 2 and 1 books give a hint formatted with 6.
        task.adapter.updateBooks = task.books;
        task.adapter.giftBooks = task.matched;
        task.adapter.selectedBooks = task.gifts;
        task.adapter.setRefreshing(false);
        task.adapter.notifyDataChanged(true);

        view.searchBar.setHint(String.format(
                view.getContext().getString(R.string.bookshelf__purchased_books_view__search_book_count),
                task.adapter.updateBooks.size() +
                        task.adapter.giftBooks.size() +
                        task.adapter.selectedBooks.size()));
    }

}
