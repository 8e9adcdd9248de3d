/*
 * Shows a transparent page whose only purpose is to host an action sheet with two share targets.
 * Each constructor fills one of two field groups: a list of books with text, or a single book with
 * its notes. ShareOptionListener reads those package-private fields to decide what to share.
 * Dismissing the sheet detaches the page.
 */
package account.share;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import framework.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.reader.core.shared.ui.SwipeBackPage;
import app.book.model.BookItem;
import app.book.model.Note;
import app.reader.core.store.api.BookSummary;
import app.pdf.layout.page.OutlineNode;
import app.reader.ui.widget.ActionSheet;
import app.reader.res.AppResources;

public class ShareDialog3 extends SwipeBackPage {
	/**
	 * Package-private so ShareOptionListener can read them; a null shareData marks the book-list
	 * case, and the unused group stays null.
	 */
	List<BookSummary> books;
	String shareTitle;
	String shareAuthor;
	String shareIntro;
	BookItem shareData;
	ArrayList<Note> markList;
	
	HashMap<Note, OutlineNode> markMap;
	
	private ActionSheet optionDialog;

	
	/**
	 * share book info
	 */
	public ShareDialog3(PageHost host, List<BookSummary> books, String shareTitle, String shareAuthor, String shareIntro) {
		super(host);
		// Casting host to Context requires that every PageHost passed in is also a Context.
		View container = new View((Context) host);
		container.setBackgroundColor(Color.TRANSPARENT);
		setContentView(container);
		
		this.shareTitle = shareTitle;
		this.shareAuthor = shareAuthor;
		this.shareIntro = shareIntro;
		this.books = books;
		
		ensureOptionDialog();
	}
	
	/**
	 * share booknotes and bookinfo
	 */
	public ShareDialog3(PageHost host, BookItem shareBook, HashMap<Note, OutlineNode> markMap, ArrayList<Note> markList) {
		super(host);
		View container = new View((Context) host);
		container.setBackgroundColor(Color.TRANSPARENT);
		setContentView(container);
		
		this.shareData = shareBook;
		this.markMap = markMap;
		this.markList = markList;
		
		ensureOptionDialog();
	}


	/**
	 * Creates the sheet only once, so repeated calls keep the same sheet and listener.
	 */
	public void ensureOptionDialog() {
		if (optionDialog == null) {
			optionDialog = new ActionSheet(getContext());
			optionDialog.setOnDismissListener(new AdEventSource.OnDismissListener() {
				@Override
				public void onDismiss(AdEventSource source) {
					// The page has no visible content of its own, so closing the sheet removes the
					// whole page.
					requestDetach();
				}
			});
		}
	}

	@Override
	protected void onActive(boolean fresh) {
		super.onActive(fresh);
		// Items are added only on the first activation; without this check, each reactivation
		// would append duplicate entries. Their positions 0 and 1 match the cases in
		// ShareOptionListener.
		if (fresh) {
			optionDialog.addItem(AppResources.StringRes.personal__output_entrance_view__yingxiang);
			optionDialog.addItem(AppResources.StringRes.personal__output_entrance_view__email);
			optionDialog.setOnSelectListener(new ShareOptionListener(this));
			optionDialog.show();
		}
	}
}
