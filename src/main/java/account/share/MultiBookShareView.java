/*
 * Builds a share image that lists several books under a timestamp and a reason line, inflating one
 * row per book into a container. All rows are built once in the constructor, so later changes to
 * the list are not reflected. Callers poll isReady, which walks those rows for their cover views,
 * and fill in the reason through getReasonView.
 */
package account.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.reader.core.util.Strings;
import app.reader.core.store.api.Book;
import app.reader.ui.widget.BookCoverView;
import app.reader.res.AppResources;

public class MultiBookShareView extends ShareBaseView{

	private final TextView reasonView;
	private final TextView timeView;
	private final LinearLayout booksContainer;
	/**
	 * Kept as passed and only read by showBooks during construction.
	 */
	private final List<Book> bookList;

	public MultiBookShareView(Context context, List<Book> booklist) {
		super(context);
		this.bookList = booklist;

		// Attaching to this view makes the layout's children its own, which is why the
		// findViewById calls below work directly on this.
		LayoutInflater.from(context).inflate(AppResources.LayoutIds.share__share_book_to_weibo_bitmap_view__multi, this, true);
		
		reasonView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__share_reason);
		timeView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__share_time);
		booksContainer = (LinearLayout) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__books_container);

		// Must run after the three lookups above, since it writes into timeView and
		// booksContainer.
		showBooks();
	}
	
	private void showBooks() {
		// The time shown is the moment of construction, formatted with a pattern taken from
		// Strings.decode.
		DateFormat formater = new SimpleDateFormat(Strings.decode(""));
		timeView.setText(formater.format(new Date()));
		
		// Rows follow list order; an empty list leaves the container empty, so isReady then
		// returns false.
		for (Book book : bookList) {
			//add book content view
			addBookView(book);
		}
	}

	private void addBookView(Book book) {
		// Inflated without a parent so the row can be filled first and then added to
		// booksContainer at the end of this method.
		LinearLayout bookContent = (LinearLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.share__share_book_to_weibo_bitmap_view__book_content, null, false);
		
		BookCoverView cover = (BookCoverView) bookContent.findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_cover);
		TextView bookname = (TextView) bookContent.findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_name);
		TextView bookIntro = (TextView) bookContent.findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_intro);
		TextView bookAuthor = (TextView) bookContent.findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_author);
		
		//set book content
		cover.reset();
		cover.setOnlineCoverUri(book.getCoverUri());
		// The title is inserted as the single argument of a formatted string resource.
		bookname.setText(String.format(getResources().getString(AppResources.StringRes.general__shared__book_title_marks), book.getTitle()));

		String intro = book.getIntro();
		bookIntro.setText(intro);
		String author = book.getAuthor();
		bookAuthor.setText(author);
		
		//add book content into the view
		booksContainer.addView(bookContent);
	}

	@Override
	public final boolean isReady(){
		// Starts false and is ORed per cover, so the result is true once any single cover is
		// ready; for three books with only the second cover loaded, it returns true.
		boolean isReady = false;
		for (int i = 0; i < booksContainer.getChildCount(); i++) {
			if (booksContainer.getChildAt(i) instanceof LinearLayout) {
				LinearLayout bookContentLayout = (LinearLayout) booksContainer.getChildAt(i);
				for (int j = 0; j < bookContentLayout.getChildCount(); j++) {
					// Only direct children of each row are checked, so a cover nested deeper
					// inside a row is never examined.
					if (bookContentLayout.getChildAt(j) instanceof BookCoverView) {
						BookCoverView bookCover = (BookCoverView) bookContentLayout.getChildAt(j);
						isReady = isReady || bookCover.isCoverReady();
					}
				}
			}
		}
		return isReady;
	}

	@Override
	public TextView getReasonView() {
		return reasonView;
	}
}
