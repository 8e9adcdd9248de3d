/*
 * A share view that draws a book's cover, bracketed title, intro, author and summary together with
 * the current date. The constructor inflates the layout into this view, looks up each child view
 * and binds the book once. Readiness depends only on the cover view, and the share reason view is
 * left for the caller to fill through getReasonView.
 */
package app.client.core.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import account.share.ShareBaseView;
import app.reader.core.util.Strings;
import app.reader.ui.widget.BookCoverView;
import app.reader.core.store.api.Book;
import app.reader.res.AppResources;

public class FeatureHost extends ShareBaseView
{
    /**
     * Set once at construction; bindBook reads it a single time, so later changes to the book are
     * not shown.
     */
    private final Book mBook;
    private final BookCoverView mBookCoverView;
    private final TextView mBookNameTextView;//书名
    private final TextView mBookIntroTextView;//书籍简介
    private final TextView mBookAuthorTextView;//作者名
    private final TextView mSummaryTextView;//摘要
    private final TextView mDateTextView;//日期
    /**
     * Not filled here; callers reach it through getReasonView.
     */
    private final TextView mShareReasonTextView;


    public FeatureHost(Context context, Book book)
    {
        super(context);
        mBook = book;
        // Inflating with attach set to true makes the layout children of this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(AppResources.LayoutIds.share__share_book_to_weibo_bitmap_view__single, this, true);

        mBookCoverView = (BookCoverView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_cover);
        mBookNameTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_name);
        mBookIntroTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_intro);
        mBookAuthorTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__book_author);
        mShareReasonTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__share_reason);
        mDateTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__share_time);
        mSummaryTextView = (TextView) findViewById(AppResources.IdRes.share__share_book_to_weibo_bitmap_view__summary);

        // Runs last because it uses every view field assigned above.
        bindBook();
    }

    private void bindBook()
    {
        mBookCoverView.reset();
        // The cover comes from an online URI, so isReady depends on how far it has loaded.
        mBookCoverView.setOnlineCoverUri(mBook.getCoverUri());
        // The title string resource is used as a format with the book title as its only argument.
        mBookNameTextView.setText(String.format(getResources().getString(AppResources.StringRes.general__shared__book_title_marks), mBook.getTitle()));
        mBookIntroTextView.setText(mBook.getIntro());
        mBookAuthorTextView.setText(mBook.getAuthor());
        mSummaryTextView.setText(mBook.getSummary());
        // The pattern comes from a decoded string; the date shown is the time of binding, not a
        // date of the book.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Strings.decode(""));
        String s = simpleDateFormat.format(new Date());
        mDateTextView.setText(s);
    }


    @Override
    public final boolean isReady()
    {
        // Final, so subclasses cannot change it; text fields play no part in readiness.
        return mBookCoverView.isCoverReady();
    }

    @Override
    public TextView getReasonView()
    {
        return mShareReasonTextView;
    }

}
