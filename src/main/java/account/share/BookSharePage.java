/*
 * Shares one or more books, either directly or after first resolving each book id through a loader
 * session. On first activation, onActive picks the path from useLoader. fetchBooksByIds replaces
 * bookIds with the resolved values and then calls share(). showFallback fetches each book's
 * details, attaches trace ids, and fills any empty share fields from those books. It then either
 * shares with an image or opens a ShareBookDialog. Failures go to the listener once, which is then
 * cleared, or to a toast, and every session callback first checks the shared cancelled flag.
 */
package account.share;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.api.book.ApiConstants;
import app.api.book.AppConfig;
import app.reader.core.store.api.Book;
import com.zalratec.app.books.api.PageContent;
import app.reader.core.store.api.PageHit;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.reader.ui.widget.ToastUtil;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.core.ui.scroll.AdEventSource;
import framework.page.PageHost;

public class BookSharePage extends TextSelection {
    /**
     * Read only in onActive, where it decides whether the ids pass through fetchBooksByIds before
     * share().
     */
    private final boolean useLoader;
    /**
     * Reassigned when the loader succeeds, so later steps see the resolved values; its indexes
     * line up with traceIds.
     */
    private String[] bookIds;
    /**
     * May be shorter than bookIds; showFallback gives any book without a matching entry an empty
     * trace id.
     */
    private String[] traceIds;

    public BookSharePage(PageHost context, boolean useLoader, String fileName,
            String description, String showLoading, String content,
            String imageUrl, String[] bookIds, String[] traceIds, TextSelection.ShareResultListener listener) {
        // Same as the full constructor with showPlayIcon set to false.
        this(context, useLoader, fileName, description, showLoading, content, imageUrl,
                bookIds, traceIds, false, listener);
    }

    public BookSharePage(PageHost context, boolean useLoader, String fileName,
            String description, String showLoading, String content,
            String imageUrl, String[] bookIds, String[] traceIds, boolean showPlayIcon,
            TextSelection.ShareResultListener listener) {
        super(context, fileName, description, showLoading, content, imageUrl, showPlayIcon,
                listener);
        this.useLoader = useLoader;
        this.bookIds = bookIds;
        this.traceIds = traceIds;
    }

    // Resolves every book id first and replaces the ids with the results before sharing.
    private void fetchBooksByIds() {
        showLoadingDialog();
        // The task is stored in the inherited session field, and each call builds a fresh hashes
        // list inside the anonymous task.
        session = new SessionTask(ApiConstants.SESSION_NAME) {
            ValueHolder holder = new ValueHolder();
            List<String> hashes = new ArrayList<>();

            @Override
            protected void onSessionTry() throws Exception {
                PageContent bookApi = new PageContent(this, null);
                int i = 0;
                // The loop stops at the first non-zero status, so hashes holds only the ids
                // resolved before it. For example, with three ids where the second fails, hashes
                // has size 1, and onSessionSucceeded reports failure because 1 != 3.
                while (i < bookIds.length) {
                    holder = bookApi.fetchBookByHash(bookIds[i]);
                    if (holder.statusCode == 0) {
                        ((List) hashes).add(holder.value);
                        i++;
                    } else {
                        break;
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                // A cancelled session returns without touching the loading view or the listener.
                if (cancelled) {
                    return;
                }
                dismissLoading();
                String str = getString(AppResources.StringRes.share_failed);
                if (listener != null) {
                    listener.onFailed(str);
                    // Clearing the listener makes sure it hears about this failure only once.
                    listener = null;
                } else {
                    ToastUtil.makeText(getContext(), str, 0).show();
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (cancelled) {
                    return;
                }
                if (hashes.size() != bookIds.length) {
                    dismissLoading();
                    String str = getString(AppResources.StringRes.share_failed);
                    if (listener != null) {
                        listener.onFailed(str);
                        listener = null;
                    } else {
                        ToastUtil.makeText(getContext(), str, 0).show();
                    }
                    return;
                }
                // The ids must be replaced before share() runs, or the share would still use the
                // unresolved ids.
                bookIds = hashes.toArray(new String[]{});
                share();
            }

            @Override
            protected void onSessionClosed() {
                // Resets the flag so a cancel does not also suppress the next session.
                cancelled = false;
            }
        };
        session.open();
    }

    /**
     * Fills only fields that are still empty, so values passed to the constructor take priority.
     * An empty list changes nothing. The cover always comes from the first book, and so does the
     * summary when showPlayIcon is set.
     */
    private void fillShareInfo(List<Book> books) {
        if (books.isEmpty()) {
            return;
        }

        if (TextUtils.isEmpty(description)) {
            // The link is built from the current bookIds, which are the resolved values if the
            // loader ran.
            description = AppConfig.getInstance().buildShareUrl(bookIds);
        }

        if (TextUtils.isEmpty(showLoading)) {
            // One book uses its own title. Otherwise the title is a format string filled with the
            // count, so three books pass 3.
            showLoading = books.size() == 1 ? books.get(0).getTitle()
                    : String.format(getString(AppResources.StringRes.share__book_to_weixin_multi_title), books.size());
        }

        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = books.get(0).mCoverUri;
        }

        if (TextUtils.isEmpty(content)) {
            if (showPlayIcon) {
                content = books.get(0).mSummary;
            } else {
                content = buildSummary(books);
            }
        }
    }

    // Lists at most five titles; a sixth book only adds a trailing marker.
    private String buildSummary(List<Book> books) {
        // Only the header is returned for a single book, because titles are appended only when
        // there is more than one. Example with seven books: titles are added for i = 0 to 4, a
        // separator follows i = 0 to 3, i = 5 adds the marker, and i = 6 adds nothing. With three
        // books, separators follow only i = 0 and 1.
        String summary = getString(books.size() == 1 ? AppResources.StringRes.share__book_to_weixin_single
                : AppResources.StringRes.share__book_to_weixin_multi);
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            if (books.size() > 1) {
                if (i < 5) {
                    summary += String.format(getString(AppResources.StringRes.general__shared__book_title_marks), book.getTitle());
                    if (i < books.size() - 1) {
                        if (i < 4) {
                            summary += Strings.decodeAlt("");
                        }
                    }
                } else if (i == 5) {
                    summary += Strings.decode("");
                }
            }
        }
        return summary;
    }

    @Override
    protected void showFallback() {
        // Filled by onSessionTry and read by onSessionSucceeded, both of which capture this list.
        List<Book> books = new ArrayList<>();
        session = new SessionTask(ApiConstants.SESSION_NAME) {
            ValueHolder holder = new ValueHolder();

            @Override
            protected void onSessionTry() throws Exception {
                PageHit client = new PageHit(this, AccountManager.getInstance().getAccount(AccountKind.class));
                for (int i = 0; i < bookIds.length; i++) {
                    // Ids are trimmed first. A failed fetch is skipped without error, so
                    // onSessionSucceeded compares the counts to detect it.
                    holder = client.fetchAuthorInfo(bookIds[i].trim());
                    if (holder.statusCode == 0) {
                        Book book = (Book) holder.value;
                        // The trace id is matched by index and falls back to an empty string when
                        // traceIds runs out.
                        book.mTraceId = traceIds.length > i
                                ? traceIds[i] : "";
                        books.add(book);
                    }
                }
            }

            @Override
            protected void onSessionFailed() {
                if (cancelled) {
                    return;
                }
                dismissLoading();
                String message = getString(AppResources.StringRes.get_share_book_detail_fail);
                if (listener != null) {
                    listener.onFailed(message);
                    listener = null;
                } else {
                    ToastUtil.makeText(getContext(), message, 0).show();
                }
            }

            @Override
            protected void onSessionSucceeded() {
                if (cancelled) {
                    return;
                }
                // Every id must yield a book. A partial result reports the same failure message as
                // a failed session.
                if (books.size() == bookIds.length) {
                    fillShareInfo(books);
                    // When fileName differs from this decoded value, the image share path runs and
                    // no dialog is shown.
                    if (!fileName.equals(Strings.decode(""))) {
                        shareWithImage();
                        return;
                    }
                    final ShareDialog2 dialog = new ShareBookDialog(getActivity(), description, books, listener);
                    // The loading indicator is dismissed only once the dialog is actually shown,
                    // so it covers the gap until then.
                    dialog.setOnShowListener(new AdEventSource.OnShowListener() {
                        @Override
                        public void onShow(AdEventSource source) {
                            dismissLoading();
                        }
                    });
                    dialog.show();
                    return;
                }
                dismissLoading();
                String message = getString(AppResources.StringRes.get_share_book_detail_fail);
                if (listener != null) {
                    listener.onFailed(message);
                    listener = null;
                } else {
                    ToastUtil.makeText(getContext(), message, 0).show();
                }
            }

            @Override
            protected void onSessionClosed() {
                cancelled = false;
            }
        };
        session.open();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);

        // Runs only on the first activation, so a later reactivation does not start the share
        // again.
        if (first) {
            if (useLoader) {
                fetchBooksByIds();
            } else {
                share();
            }
        }
    }
}
