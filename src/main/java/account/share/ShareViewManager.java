/*
 * Keeps at most one ShareContent attached as a sub-controller of the given page. Each show method
 * removes and deactivates the previous one, then builds, adds and activates a new one, so only the
 * latest request stays live.
 */
package account.share;

import android.graphics.Bitmap;

import framework.page.BasePage;
import framework.page.PageHost;
import app.cloud.books.BookNote;
import app.cloud.books.NoteAnnotation;
import app.api.book.BookInfo;

public class ShareViewManager {
	private final BasePage controller;
	/**
	 * Null until the first show call; afterwards it always holds the most recent ShareContent.
	 */
	private ShareContent subController = null;

	public ShareViewManager(BasePage controller) {
		this.controller = controller;
	}

	private void detachSubController() {
		// Before the first show call there is nothing to remove, so this returns without touching
		// the controller.
		if (subController!=null) {
			controller.removeSubController(subController);
			controller.deactivate(subController);
		}
	}

	private void attachSubController() {
		controller.addSubController(subController);
		controller.activate(subController);
	}

	public void showText(PageHost host, String message, Bitmap icon) {
		// Detaching before replacing the reference is required; afterwards the old controller
		// could no longer be reached to remove it.
		detachSubController();
		subController = new ShareContent(host, message, icon);
		attachSubController();
	}

	public void showBook(PageHost host, String description, BookInfo bookInfo, String refUrl, Bitmap icon) {
		detachSubController();
		subController = new ShareContent(host, description, bookInfo,refUrl, icon);
		attachSubController();
	}

	public void showBookInfo(PageHost host, BookNote bookNote, NoteAnnotation sentence) {
		detachSubController();
		subController = new ShareContent(host, bookNote, sentence);
		attachSubController();
	}

	/**
	 * Compares by identity, so only the exact instance created by the last show call returns true.
	 */
	public boolean isCurrent(BasePage subController) {
		return this.subController == subController;
	}
}
