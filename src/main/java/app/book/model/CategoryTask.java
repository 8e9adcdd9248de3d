/*
 * Runs BookItem.applyNotes for a book and its notes on a background thread. The caller's callback
 * is wrapped in a PostingCallback, so the outcome comes back on the UI thread.
 */
package app.book.model;

import android.os.AsyncTask;

class CategoryTask extends AsyncTask<Void, Void, Void> {
    final BookItem owner;
    final BookItem book;
    final Note[] notes;
    final CategoryCallback callback;

    CategoryTask(BookItem owner, BookItem bookItem, Note[] noteArray, CategoryCallback categoryCallback) {
        this.owner = owner;
        this.book = bookItem;
        this.notes = noteArray;
        this.callback = categoryCallback;
    }

    @Override
    protected Void doInBackground(Void... voidArrayParams) {
        BookItem.applyNotes(this.owner, this.book, this.notes, new PostingCallback(this));
        return null;
    }
}
