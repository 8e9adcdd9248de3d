/*
 * Tells each registered state listener that the page resumed, unless the page is already closed.
 * The book model passed in is released afterwards in both cases.
 */
package app.document.view.spread;

import app.pdf.layout.page.PageStateListener;

/**
 * {@link ListenersNotifier} 用于通知监听器
 */
class ListenersNotifier implements Runnable {
    final PageDrawableBase outer;
    final BookModel book;
    ListenersNotifier(PageDrawableBase outerObj, BookModel book) {
		this.outer = outerObj;
        this.book = book;
	}
	
	@Override
	public void run() {
        if (!outer.closed) {
            for (PageStateListener listener : outer.stateListeners) {
                assert listener != null;
				
				listener.onResume(outer);
			}
		}
		
        book.release();
	}
}
