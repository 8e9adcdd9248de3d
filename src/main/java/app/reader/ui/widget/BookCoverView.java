package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.book.model.BookItem;
import app.book.model.BookType;

/**
 * A book's cover: the picture at its online address where it has one, else a plain cover with the
 * book's name; a mark (a file format's, most often) may lie over it.
 */
public class BookCoverView extends FrameLayout {
    private final ImageView pictureView;
    private final TextView nameView;
    private final ImageView foregroundView;
    private UrlDrawable picture = null;
    /**
     * Never null; empty means no picture, only the name.
     */
    private String coverUri = "";

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pictureView = new ImageView(context);
        pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
        nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextColor(Color.DKGRAY);
        foregroundView = new ImageView(context);
        // Later children draw on top: the name shows over the picture, and the mark over both.
        addView(pictureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(nameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(foregroundView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.LTGRAY);
    }

    /** The picture's address, shown from the next refresh. */
    public void setOnlineCoverUri(String uri) {
        // Null is stored as empty, so refresh treats both as no address.
        coverUri = uri == null ? "" : uri;
    }

    public String getOnlineCoverUri() {
        return coverUri;
    }

    /** Shows the picture at the address now. */
    public void setCoverUri(String uri) {
        setOnlineCoverUri(uri);
        refresh();
    }

    /** The name the plain cover shows. */
    public void setBookName(String name) {
        nameView.setText(name);
    }

    public CharSequence getBookName() {
        return nameView.getText();
    }

    public void setCoverText(String coverId, String title) {
        setBookName(title);
    }

    public void setDefaultCoverData(String title) {
        setBookName(title);
    }

    public void setCoverForegroundDrawable(Drawable drawable) {
        foregroundView.setImageDrawable(drawable);
    }

    /** The shelf's book: its picture and name (shown from the next refresh). */
    public void setBook(BookItem book, boolean refreshNow) {
        // book must not be null.
        setOnlineCoverUri(book.getCoverUri());
        setBookName(book.getTitle());
        if (refreshNow) {
            refresh();
        }
    }

    public void setCover(BookType type, String title) {
        setBookName(title);
    }

    /** Shows the cover as set: the picture where there is an address, else the name. */
    public void refresh() {
        if (TextUtils.isEmpty(coverUri)) {
            picture = null;
            pictureView.setImageDrawable(null);
            nameView.setVisibility(VISIBLE);
        } else {
            // A new UrlDrawable on every refresh, even for the same address, so the load starts
            // over.
            picture = new UrlDrawable(getContext());
            picture.setUrl(coverUri);
            pictureView.setImageDrawable(picture);
            nameView.setVisibility(GONE);
        }
    }

    public void refreshCover() {
        refresh();
    }

    /** Forgets the book: no picture, name or mark. */
    public void clear() {
        // Set directly, so the refresh below shows the blank name cover.
        coverUri = "";
        nameView.setText("");
        foregroundView.setImageDrawable(null);
        refresh();
    }

    public void reset() {
        clear();
    }

    /** Whether the picture has loaded. */
    public boolean isCoverReady() {
        // False while there is no address, or until the picture has loaded.
        return picture != null && picture.isLoaded();
    }
}
