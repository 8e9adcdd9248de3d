/*
 * First step of a book load, run on a ThreadPool thread by loadAdapter. It fills three empty lists
 * through the owner's splitBooks, then posts a FilterAndRefreshTask carrying this task to the UI
 * thread, so the adapter only sees the lists there.
 */
package app.ui.settings;

import java.util.LinkedList;

import app.reader.common.util.UiThread;

class LoadBooksTask implements Runnable
{
    final app.ui.settings.PurchasedBooksView owner;
    /**
     * books, matched and gifts receive splitBooks' first, second and third lists, which
     * SearchHintUpdater later stores as updateBooks, giftBooks and selectedBooks.
     */
    final LinkedList books;
    final LinkedList matched;
    final LinkedList gifts;
    final BookshelfGroupAdapter adapter;

    LoadBooksTask(app.ui.settings.PurchasedBooksView view, LinkedList updateBooks, LinkedList giftBooks, LinkedList giftUpdateBooks, BookshelfGroupAdapter bookshelfGroupAdapter)
    {
        super();
        this.owner = view;
        this.books = updateBooks;
        this.matched= giftBooks;
        this.gifts = giftUpdateBooks;
        this.adapter = bookshelfGroupAdapter;
    }

    @Override
    public void run()
    {
        this.owner.splitBooks(books, matched, gifts);
        UiThread.post(new app.ui.settings.FilterAndRefreshTask(this));
    }

}
