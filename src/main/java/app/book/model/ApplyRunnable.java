/*
 * Fills in results for book items that have none. While holding the page's lock, it loads each
 * result from the page's repository and saves the item.
 */
package app.book.model;

import java.util.List;

class ApplyRunnable implements Runnable {
    final PageHit pageHit;
    final List<BookItem> items;

    ApplyRunnable(PageHit pageHit, List items) {
        super();
        this.pageHit = pageHit;
        this.items = items;
    }

    @Override
    public void run() {
        try {
            pageHit.lock.acquire();
            for (BookItem book : items) {
                ItemResult result = book.getResult();
                // Items that already have a result are skipped. A null from load leaves the item
                // unchanged and unsaved.
                if (result != null) {
                    continue;
                }
                result = pageHit.repository.load(book);
                if (result == null) {
                    continue;
                }
                book.setResult(result);
                book.save();
            }
        } finally {
            // Release sits in finally, so an exception from load, setResult or save still frees
            // the lock.
            pageHit.lock.release();
        }
    }
}
