/*
 * Shares one or more books. The dialog shows a preview built from the first book, offers default
 * share text, and renders a share image off-screen for the base dialog to send. The book list is
 * assigned before initView runs. loadBitmap lays out a view 1080 pixels wide, opens a progress
 * dialog, and redraws on the main thread until the view reports it is ready or five seconds pass,
 * then hands the bitmap to the callback. The inherited dismissed flag is shared by the draw loop
 * and the progress dialog's cancel handler: setting it false stops further drawing.
 */
package account.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.core.ui.scroll.AdEventSource;
import app.graphics.bitmap.BitmapUtils;
import app.reader.core.store.api.Book;
import app.client.core.ui.account.FeatureHost;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.TimeFormatter;
import com.bookreader.res.R;

public class ShareBookDialog extends ShareDialog2 {

    /**
     * Bound to the main looper, so drawing and failure reporting run on the UI thread whichever
     * thread calls loadBitmap.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private List<Book> books = new ArrayList<Book>();

    public ShareBookDialog(Activity activity, String url, List<Book> bookList, TextSelection.ShareResultListener shareListener) {
        super(activity, url, null, shareListener);
        this.books = bookList;
        initView();
    }

    @Override
    protected String getInputText() {
        // An empty list gives an empty string. Two or more books fill the template with the count,
        // so three books give the text with 3. A single book fills in its title and intro.
        String reason = "";
        List<Book> books = this.books;
        if (books.size() > 1) {
            String template = getContext().getString(R.string.share__book_template3_multi);
            reason = String.format(template, books.size());
        } else if (books.size() == 1) {
            String template = getContext().getString(R.string.share__book_template3);
            reason = String.format(template, books.get(0).getTitle(), books.get(0).getIntro());
        }
        return reason;
    }

    @Override
    protected void setupContent(View contentView) {
        FrameLayout shareContent = (FrameLayout) contentView.findViewById(
                R.id.account__third_share_view__share_content);
        LayoutInflater.from(getContext()).inflate(
                R.layout.share__share_book_to_weibo_dialog_view, shareContent, true);

        BookCoverView bookCover = (BookCoverView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_cover);
        TextView bookName = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_name);
        TextView bookSummary = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_summary);
        TextView bookAuthor = (TextView) findViewById(R.id.share__share_book_to_weibo_dialog_view__book_author);

        // Stored in the inherited field so that loadBitmap can later read the reason the user
        // typed.
        inputView = (EditText) findViewById(R.id.share__share_book_to_weibo_dialog_view__share_reason_edit);

        // Cover, intro and author always come from the first book, so the list must not be empty.
        // With several books, only the title line changes, to show the first title together with
        // the count.
        bookCover.clear();
        bookCover.setOnlineCoverUri(books.get(0).getCoverUri());
        if (books.size() > 1) {
            String template = getContext().getResources().getString(R.string.share__book_to_weibo_multi_title);
            bookName.setText(String.format(template, books.get(0).getTitle(), books.size()));
        } else {
            bookName.setText(books.get(0).getTitle());
        }
        bookSummary.setText(books.get(0).getIntro());
        bookAuthor.setText(books.get(0).getAuthor());
        inputView.setHint(getContext().getString(R.string.share_reason_hint));

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is hidden before the share starts.
                TimeFormatter.hideKeyboard(getContext(), inputView);
                shareContent();
            }
        });
    }

    @Override
    protected void loadBitmap(final BitmapCallback callback) {
        final List<Book> bookList = this.books;
        // If no input view exists yet, or the field is empty, the default reason text is used.
        String reason = inputView != null ? String.valueOf(inputView.getText()) : "";
        if (TextUtils.isEmpty(reason)) {
            reason = getContext().getString(R.string.share_reason_default);
        }

        final ShareBaseView shareView;
        // Exactly one book gets a single-book view; any other size, including zero, gets the
        // multi-book view.
        if (bookList.size() == 1) {
            shareView = new FeatureHost(getContext(), bookList.get(0));
        } else {
            shareView = new MultiBookShareView(getContext(), bookList);
        }
        shareView.getReasonView().setText(reason);
        shareView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // The width is fixed at exactly 1080 pixels and the height is left unconstrained, so the
        // view takes its natural height. Laying it out at the origin lets it draw onto the canvas
        // without being attached to a window.
        shareView.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        shareView.layout(0, 0, shareView.getMeasuredWidth(), shareView.getMeasuredHeight());

        try {
            final Bitmap bitmap = BitmapUtils.createBitmap(
                    shareView.getMeasuredWidth(), shareView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final long startTime = System.currentTimeMillis();
            // Setting dismissed to true turns on the draw loop below; the cancel handler or a
            // finished draw sets it back to false.
            dismissed = true;
            if (!progressDialog.isShowing()) {
                progressDialog.open(new AdEventSource.OnCancelListener() {
                    @Override
                    public void onCancel(AdEventSource ignored) {
                        // A cancel after the share has finished is ignored. Otherwise the draw
                        // loop is stopped, the send button is re-enabled and the client is told
                        // about the cancel.
                        if (sinaClient.isShareFinish()) {
                            return;
                        }
                        dismissed = false;
                        sendButton.setEnabled(true);
                        sinaClient.updateShareCancel();
                    }
                });
            }
            // Redraw every second until the view is done or five seconds have passed.
            final Runnable drawTask = new Runnable() {
                public void run() {
                    if (dismissed) {
                        shareView.draw(canvas);
                        // Drawing is attempted at about 0, 1, 2, 3, 4 and 5 seconds after
                        // startTime. If the view never reports ready, the attempt at about 5
                        // seconds meets the 5000 ms limit and delivers the bitmap anyway.
                        if (shareView.isReady() || (System.currentTimeMillis() - startTime) >= 5000) {
                            dismissed = false;
                            callback.onSuccess(bitmap, true);
                        } else {
                            uiHandler.postDelayed(this, 1000);
                        }
                    }
                }
            };
            uiHandler.post(drawTask);
        } catch (Throwable t) {
            uiHandler.post(new Runnable() {
                public void run() {
                    progressDialog.dismiss();
                    callback.onFailure();
                }
            });
        }
    }
}
