/*
 * Feeds the read-history list. It holds an in-memory copy of ReadRecord entries, and getView binds
 * each one into a recycled row with its cover, title, author, read date, type badge and an
 * add-to-shelf button. Until setItems is called, the empty view is a loading view; afterwards it
 * is a panel whose button opens the bookstore. The add button either imports a local file through
 * PageRange or fetches book details from the server and adds them. On success the row switches to
 * its added state, and on failure a toast is shown.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import framework.page.FeatureHost;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListAdapterBase;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.book.model.BookItem;
import app.book.model.PageRange;
import app.api.book.AudioDetail;
import app.reader.main.domain.store.BookDetailFetcher;
import app.api.book.BookDetailResponse;
import app.api.book.HashHelper;
import app.reader.ui.widget.BookCoverManager;
import app.reader.ui.widget.CoverRequest;
import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.LoadingView;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.ToastUtil;
import app.reader.ui.widget.glide.transform.RoundedCornersTransformation;
import app.reader.res.AppResources;

class ReadHistoryAdapter extends ListAdapterBase {
    private Context context;
    /**
     * False until the first setItems call; getEmptyView uses it to choose between a loading view
     * and the go-to-bookstore panel.
     */
    private boolean empty;
    private final List<ReadRecord> items;
    /**
     * Applied in order to every cover: a center crop, then corners rounded with a radius of 1 dp
     * converted to pixels.
     */
    private BitmapTransformation[] transforms;

    public ReadHistoryAdapter(Context context) {
        super();
        this.items = new ArrayList<ReadRecord>();
        this.context = context;
        int v0 = DisplayUtils.dpToPx(this.context, 1f);
        this.transforms = new BitmapTransformation[]{new CenterCrop(this.context), new RoundedCornersTransformation
                (this.context, v0)};
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        View view;
        View v;
        if (this.empty) {
            view = LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.personal__read_history_empty_view, parent, false);
            v = view.findViewById(AppResources.IdRes.personal__read_history_empty_view__go_bookstore);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the reader feature from the hosting page each time the button is
                    // clicked, then sets its jump flag before navigating.
                    ReaderFeature feature = FeatureHost.from(context).queryFeature(ReaderFeature.class);
                    feature.setJumpFlag();
                    feature.navigate(Strings.lookup(""), null, false, null);
                }
            });
        } else {
            return new LoadingView(this.context);
        }
        return view;
    }

    /**
     * Returns the live backing list, not a copy. A caller that edits it, as the remove listener
     * does, then passes a copy to setItems so the change is shown.
     */
    public List<ReadRecord> getItems() {
        return this.items;
    }

    public ReadRecord getEntry(int position) {
        return this.items.get(position);
    }

    public void setItems(List<ReadRecord> records) {
        // once records have been set, the empty view offers the bookstore instead of a loading view
        this.empty = true;
        // Clearing first means the argument must not be this adapter's own list, or addAll would
        // copy nothing.
        this.items.clear();
        this.items.addAll(records);
        this.notifyDataChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getEntry(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        View view = convertView;
        // Standard holder reuse: a new row is inflated and its holder stored as the tag, while a
        // recycled row brings its holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(AppResources.LayoutIds.personal__read_history_item_view, parent, false);
            holder = new ItemHolder(view);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }
        final ReadRecord record = this.getEntry(position);
        // Rows without a cover URL load the cover by book ID and cover key, showing the format's
        // icon while loading and on error; rows with a URL load it directly. Both apply the crop
        // and rounded-corner transforms.
        if (TextUtils.isEmpty(record.coverUrl)) {
            Glide.with(this.context).load(new CoverRequest(record.bookId, record.coverKey)).asBitmap().placeholder(BookCoverManager.getInstance(this.context).getFormatIconType(record.format)).error(BookCoverManager.getInstance(this.context).getFormatIconType(record.format)).transform(this.transforms).into(holder.coverView);
        } else {
            Glide.with(this.context).load(record.coverUrl).transform(this.transforms).into(holder.coverView);
        }
        holder.titleView.setText(record.title);
        holder.readDateView.setText(TimeFormatter.format(this.context, record.readTime));
        holder.authorView.setText(record.author);
        // The add button is hidden (GONE is 8, VISIBLE is 0) and the added label shown only when
        // PageRange finds the book and it is not an online book; online entries still show the
        // button.
        final BookItem book = PageRange.getInstance().findBook(record.bookId);
        if (book != null && !book.isOnline()) {
            holder.addButton.setVisibility(8);
            holder.addedView.setVisibility(0);
        } else {
            holder.addButton.setVisibility(0);
            holder.addedView.setVisibility(8);
        }
        // The audio check runs first, so an ID that passes both checks gets the sound badge; other
        // books get no badge.
        if (BookItem.isAudioBookId(record.bookId)) {
            holder.signView.setVisibility(0);
            holder.signView.setImageDrawable(this.context.getResources().getDrawable(AppResources.DrawableIds.general__book_cover_view__sound));
        } else if (BookItem.isComicBook(record.bookId)) {
            holder.signView.setVisibility(0);
            holder.signView.setImageDrawable(this.context.getResources().getDrawable(AppResources.DrawableIds.general__book_cover_view__comic));
        } else {
            holder.signView.setVisibility(8);
        }
        // A final alias so the anonymous listener below can reach the holder. Each bind sets a
        // fresh listener, so a recycled row acts on its current record.
        final ItemHolder viewHolder = holder;
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Type -1 entries, and type 3 entries that PageRange does not find, are handled as
                // local files at the record's file path; everything else goes through a server
                // detail lookup.
                if (record.type == -1 || (book == null && record.type == 3)) {
                    File file = new File(record.filePath);
                    if (file.exists()) {
                        // The file is loaded into a BookItem and its book file is passed to
                        // loadBooks; a non-empty result counts as added.
                        BookItem book = PageRange.getInstance().loadBook(file);
                        List<BookItem> list = PageRange.getInstance().loadBooks(new File[]{book.getBookFile()});
                        if (list != null && list.size() > 0) {
                            viewHolder.addButton.setVisibility(8);
                            viewHolder.addedView.setVisibility(0);
                        } else {
                            ToastUtil.makeText(context, context.getString(AppResources.StringRes.personal__read_history__add_bookshelf_failed), 0).show();
                        }
                    } else {
                        ToastUtil.makeText(context, context.getString(AppResources.StringRes.bookshelf__shared__file_not_exist), 0)
                                .show();
                    }
                } else {
                    // The book ID is turned into a query value. A value of at least 32 characters
                    // is fetched by hash and a shorter one by ID, and a progress dialog stays up
                    // until either callback fires.
                    HashHelper helper = new HashHelper(record.bookId);
                    String bookHash = helper.toQueryValue();
                    final ProgressDialog2 dialog = new ProgressDialog2(context);
                    dialog.show();
                    if (bookHash.length() >= 32) {
                        BookDetailFetcher.getInstance().fetchByHash(bookHash, false, new BookDetailFetcher.Callback() {
                            @Override
                            public void onFetchBookDetailError(String error) {
                                dialog.dismiss();
                                ToastUtil.makeText(ReadHistoryAdapter.this.context, ReadHistoryAdapter.this.context.getString(AppResources.StringRes.personal__read_history__add_bookshelf_failed), 0).show();
                            }

                            @Override
                            public void onFetchBookDetailOk(BookDetailResponse detail) {
                                dialog.dismiss();
                                if (PageRange.getInstance().addBook(detail) != null) {
                                    viewHolder.addButton.setVisibility(8);
                                    viewHolder.addedView.setVisibility(0);
                                } else {
                                    ToastUtil.makeText(context, context.getString(AppResources.StringRes.personal__read_history__add_bookshelf_failed), 0).show();
                                }
                            }
                        });
                    } else {
                        BookDetailFetcher.getInstance().fetchById(bookHash, true, new BookDetailFetcher.Callback() {
                            @Override
                            public void onFetchBookDetailError(String error) {
                                dialog.dismiss();
                                ToastUtil.makeText(context, context.getString(AppResources.StringRes.personal__read_history__add_bookshelf_failed), 0).show();
                            }

                            @Override
                            public void onFetchBookDetailOk(BookDetailResponse detail) {
                                dialog.dismiss();
                                // On this path the response is expected to be an AudioDetail, and
                                // the cast to it happens before addBook.
                                if (PageRange.getInstance().addBook((BookDetailResponse) (AudioDetail) detail) != null) {
                                    viewHolder.addButton.setVisibility(8);
                                    viewHolder.addedView.setVisibility(0);
                                } else {
                                    ToastUtil.makeText(context, context.getString(AppResources.StringRes.personal__read_history__add_bookshelf_failed), 0).show();
                                }
                            }
                        });
                    }
                }
            }
        });
        // Marks the row important for accessibility (1 is the YES value) and labels it with the
        // book title for screen readers.
        ViewCompat.setImportantForAccessibility(view, 1);
        view.setContentDescription(record.title);
        return view;
    }
}
