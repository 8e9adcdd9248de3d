/*
 * Removes shelf books that the freshly built BookIndex does not hold or whose id is -1.
 * cleanInvalidBooks registers one callback with the cloud book manager, the book registry and the
 * book event feed; on the third success report it opens a progress dialog and runs an AsyncTask
 * that scans a snapshot of the shelf's books, counts the invalid ones and, unless stopped, removes
 * them and caches the valid non-local ones. confirmRemove asks about a single book and may then
 * start the full scan. The listener hears onDone after either dialog's action.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.util.LinkedList;
import java.util.List;

import framework.page.PageHost;
import app.reader.main.common.Holder;
import app.reader.core.common.task.callback.CommentCallback;
import app.reader.main.domain.bookshelf.BookEvents;
import app.book.model.BookIndex;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.PageRange;
import app.cloud.books.BookRegistry;
import app.cloud.books.CloudBookManager;
import app.reader.main.ui.dialog.OptionDialog;
import app.reader.res.R;

public class InvalidBookCleaner {
    /**
     * May be null; notified when the scan dialog's button is pressed, whether the scan finished or
     * was stopped, and after a confirmed single removal.
     */
    public Listener listener;
    private final PageHost activity;

    public interface Listener {
        void onDone();
    }

    public InvalidBookCleaner(PageHost activity) {
        this.activity = activity;
    }

    private PageHost getActivity() {
        return this.activity;
    }

    public void cleanInvalidBooks() {
        // Holders let the anonymous classes share mutable values: count tallies success reports,
        // and changes keeps the event listener so release can remove it later.
        final Holder<Integer> count = new Holder<>(0);
        final Holder<BookEvents.Listener> changes = new Holder<>(null);
        final CommentCallback<Void> callback = new CommentCallback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // Any three reports start the scan, whichever sources sent them; the test is
                // equality, so a fourth report leaves count at 4 and starts no second scan.
                count.set(count.get() + 1);
                // Start once all three sources have reported.
                if (count.get() == 3) {
                    startCleaning();
                }
            }

            @Override
            public void onError(int code, String msg) {
            }

            // Once the scan has ended the three sources are heard no more.
            private void release() {
                CloudBookManager.getInstance().removeListener(this);
                BookRegistry.getInstance().unregister(this);
                BookEvents.getInstance().removeListener(changes.get());
            }

            private void startCleaning() {
                OptionDialog dialog = new OptionDialog(getActivity());
                dialog.setContentLayout(R.layout.bookroom__clear_invalid_book_view);
                dialog.addButton(getActivity().getString(R.string.general__shared__stop), getActivity().getResources().getColor(R.color.general__shared__c1));
                // onPreExecute runs on the main thread before doInBackground, and the progress and
                // post-execute callbacks run there afterwards, so the dialog views are only
                // touched from that thread.
                final AsyncTask task = new AsyncTask<Void, Void, Void>() {
                    private BookIndex bookIndex;
                    private TextView scanningView = null;
                    private TextView removedView = null;
                    private BookItem[] books = null;
                    // position counts the books checked so far and found the books judged invalid;
                    // both feed the progress text.
                    private int position = 0;
                    private int found = 0;

                    @Override
                    protected void onPreExecute() {
                        this.scanningView = (TextView) dialog.findViewById(R.id.bookroom__clear_invalid_book_view__scanning);
                        this.removedView = (TextView) dialog.findViewById(R.id.bookroom__clear_invalid_book_view__removed);
                        // toArray makes a snapshot, so books added or removed on the shelf during
                        // the scan are not seen.
                        this.books = PageRange.getInstance().getBooks().toArray(new BookItem[0]);
                        this.bookIndex = new BookIndex();
                        // Sources are loaded here on the main thread; the background thread builds
                        // the indexes from them at the start of scan.
                        this.bookIndex.loadSources();
                        dialog.show();
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        update(values);
                    }

                    @Override
                    protected void onCancelled() {
                        release();
                        dialog.dismiss();
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        finish(result);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        return scan(params);
                    }

                    protected Void scan(Void... params) {
                        this.bookIndex.buildIndexes();
                        List<BookItem> invalidBooks = new LinkedList<>();
                        List<BookItem> validBooks = new LinkedList<>();
                        // Cancellation is checked before each book, so a stop takes effect once
                        // the book in hand is done.
                        while (!isCancelled() && this.position < this.books.length) {
                            BookItem book = this.books[this.position];
                            long bookId = book.getId();
                            // Only books that are neither cloud nor serial are checked, and only
                            // while external storage is mounted; skipped books still advance
                            // position.
                            if (ReaderEnv.get().isExternalStorageMounted() && !book.isCloud() && book.getSerialType() != BookSerialType.SERIAL) {
                                // For example, with 10 books of which 2 are cloud and 3 lack an
                                // index entry, found ends at 3 and position at 10.
                                if (bookId != -1 && this.bookIndex.hasBook(book)) {
                                    // Valid local books are neither removed nor cached.
                                    if (!book.isLocal()) {
                                        validBooks.add(book);
                                    }
                                } else {
                                    invalidBooks.add(book);
                                    this.found++;
                                }
                            }
                            this.position++;
                            publishProgress(new Void[0]);
                        }
                        // A stopped scan leaves the shelf unchanged, because removal and caching
                        // happen only after the loop completes uncancelled.
                        if (!isCancelled()) {
                            PageRange.getInstance().removeBooks(invalidBooks, true);
                            PageRange.getInstance().cacheBooks(validBooks);
                        }
                        return null;
                    }

                    protected void update(Void... params) {
                        Context context = dialog.getContext();
                        // Shows the checked count against the total, such as 4 of 10, through
                        // HTML-formatted resource strings.
                        this.scanningView.setText(Html.fromHtml(String.format(context.getString(R.string.bookroom__clear_invalid_book_view__scanning), new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.books.length)})));
                        this.removedView.setText(Html.fromHtml(String.format(context.getString(R.string.bookroom__clear_invalid_book_view__found), new Object[]{Integer.valueOf(this.found)})));
                    }

                    protected void finish(Void result) {
                        // Runs only after an uncancelled scan; the stop button becomes OK so that
                        // the next press takes the dismiss branch.
                        release();
                        this.scanningView.setText(R.string.bookroom__clear_invalid_book_view__done);
                        dialog.updateButton(0, R.string.general__shared__ok);
                    }
                };
                dialog.setCallback(new OptionDialog.Callback() {
                    @Override
                    public void onButton(int which) {
                        if (InvalidBookCleaner.this.listener != null) {
                            InvalidBookCleaner.this.listener.onDone();
                        }
                        // While the task is still running, cancel(false) does not interrupt the
                        // thread; the loop sees isCancelled, and onCancelled then releases the
                        // sources and dismisses the dialog.
                        if (task.getStatus() == AsyncTask.Status.FINISHED) {
                            dialog.dismiss();
                        } else {
                            task.cancel(false);
                        }
                    }
                });
                // AsyncTask allows a task to be executed only once, and execute must be called
                // from the main thread.
                task.execute(new Void[0]);
            }
        };
        // The callback is registered with two sources; the event listener is built and stored in
        // changes before it is added, so release can remove that same object.
        CloudBookManager.getInstance().addListener(callback);
        BookRegistry.getInstance().register(callback);
        changes.set(new BookEvents.Listener() {
            @Override
            public void onChanged() {
                // Each change event counts as one success report toward the three.
                callback.onSuccess(null);
            }
        });
        BookEvents.getInstance().addListener(changes.get());
    }

    public void confirmRemove(final BookItem book) {
        final OptionDialog dialog = new OptionDialog(getActivity());
        dialog.setTitle(R.string.bookroom__shared__invalid_book_title);
        dialog.setMessage(R.string.bookroom__shared__invalid_book_clear);
        dialog.addButton(R.string.general__shared__remove, getActivity().getResources().getColor(R.color.general__shared__c1));
        dialog.addButton(R.string.general__shared__cancel, getActivity().getResources().getColor(R.color.general__shared__c6));
        dialog.setCallback(new OptionDialog.Callback() {
            @Override
            public void onButton(int which) {
                dialog.close();
                // Button 0 is remove; the cancel button only closes the dialog.
                if (which == 0) {
                    PageRange.getInstance().removeBook(book, true);
                    if (InvalidBookCleaner.this.listener != null) {
                        InvalidBookCleaner.this.listener.onDone();
                    }
                    // The full scan starts only if the dialog also reports button 0 as pressed.
                    if (dialog.isButtonPressed(0)) {
                        InvalidBookCleaner.this.cleanInvalidBooks();
                    }
                }
            }
        });
        dialog.show();
    }
}
