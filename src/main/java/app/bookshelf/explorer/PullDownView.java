/*
 * Builds the pull-down header shown above the bookshelf. It has a sign-in row with total read
 * hours and a book-count line, and an event row whose title shows the account signature or an
 * event. The constructor inflates both rows, wires click handlers that navigate through the
 * ReaderFeature taken from the context, and calls refreshReadTime, which also creates and
 * registers the account listener. That listener, along with onAttachedToWindow, re-runs
 * setBooksCount and setSignature when account state changes, and onDetachedFromWindow removes it.
 * The package's listener classes call back into hideBookshelf and reportSignIn and read the
 * navigator field directly.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.duokan.kernel.DkUtils;

import java.text.DecimalFormat;

import framework.page.FeatureHost;
import framework.page.PageHost;
import app.reader.core.ui.ReaderFeature;
import com.zalratec.app.common.DisplaySettings;
import app.reader.core.util.Strings;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AbstractAccountService;
import app.book.model.PageRange;
import app.book.model.NoteAnchor;
import app.cloud.books.BookRegistry;
import app.cloud.books.CloudBookManager;
import app.books.reader.domain.stats.Tracker;
import account.share.SignatureChangeView;
import app.client.reader.ui.personal.MiCenterPage;
import app.ui.settings.ErrorPage;
import app.client.reader.ui.settings.ReadingTime;
import app.reader.ui.widget.ToastUtil;
import app.store.search.WebPage;
import app.reader.res.AppResources;

public class PullDownView extends LinearLayout {
    private DownloadStore bookshelfView;
    /**
     * Set from outside through setBookshelfFeature and null until then, in which case
     * hideBookshelf does nothing.
     */
    private BookStore bookshelfFeature;
    private final View signInView;
    private NoteAnchor eventData;
    private final TextView signInButton;
    private final ImageView eventLogo;
    private final RelativeLayout eventContainer;
    private final TextView readTimeText;
    private final TextView readUnitText;
    private final View eventButtonIcon;
    private final View eventArrow;
    private final TextView moreText;
    private final TextView eventTitle;
    private final TextView eventButton;
    private final View eventContent;
    private final AccountManager accountManager;
    private boolean active;
    private final String label;

    private final ReadingTime readingTime;
    /**
     * Created by the first bindAccountListener call and kept, so the same instance can be removed
     * again on detach.
     */
    private AccountListener accountListener = null;
    /**
     * Package-visible so the listener classes can open the sign-in panel and push pages through
     * it.
     */
    final ReaderFeature navigator;
    private String placeholder;

    public PullDownView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.placeholder = "";
        this.eventData = null;
        this.label = Strings.decodeText("");
        this.active = false;
        // 1 is LinearLayout.VERTICAL, which stacks the sign-in row above the event row.
        setOrientation(1);
        this.navigator = FeatureHost.from(getContext()).queryFeature(ReaderFeature.class);
        this.accountManager = AccountManager.getInstance();
        this.readingTime = new ReadingTime();
        // Both rows must be added before the findViewById calls below, because those calls search
        // this view's children.
        addView(LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__pull_down_view__sign_in, this, false));
        this.eventContainer = (RelativeLayout) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__pull_down_view__event, this, false);
        addView(this.eventContainer);
        this.readTimeText = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__read_time);
        findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__read_time_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ReaderFeature feature = PullDownView.this.navigator;
                Context context = PullDownView.this.getContext();
                // The context is cast to PageHost, so this view only works when it is created with
                // a context that is one.
                feature.pushHalfPageSmoothly(new ErrorPage((PageHost) context), null);
            }
        });
        this.readUnitText = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__read_unit);
        this.moreText = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__more);
        this.moreText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Navigation happens only when display settings are enabled and a non-empty jump
                // path is configured; otherwise the tap does nothing.
                if (DisplaySettings.isEnabled()) {
                    String jumpPath = DisplaySettings.getJumpPath();
                    if (jumpPath != null && !jumpPath.isEmpty()) {
                        ReaderFeature feature = PullDownView.this.navigator;
                        String target = Strings.decodeText("") + jumpPath;
                        FeatureHost.from(PullDownView.this.getContext());
                        feature.setJumpFlag();
                        feature.navigate(target, null, false, null);
                    }
                }
            }
        });
        this.signInButton = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__sign_in_button);
        this.signInView = findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__sign_in_view);
        this.signInButton.setOnClickListener(new SignInButtonClickListener(this));
        this.signInView.setOnClickListener(new SignInViewClickListener(this));
        this.eventTitle = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_title);
        // Must run after eventTitle is found, because setSignature writes to it and sets a
        // listener on it; it needs none of the event-row views found below.
        setSignature();
        this.eventButton = (TextView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_button);
        this.eventButtonIcon = findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_button_icon);
        this.eventArrow = findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_arrow);
        this.eventArrow.setOnClickListener(new EventArrowClickListener(this));
        this.eventContent = findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_view);
        this.eventLogo = (ImageView) findViewById(AppResources.IdRes.bookshelf__bookshelf_pull_down_view__event_logo);
        this.eventLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PageHost host = (PageHost) FeatureHost.from(PullDownView.this.getContext());
                new MiCenterPage(host, true).navigateSmoothly(Strings.decodeText(""));
            }
        });
        // Fills in the read time and book count and registers the account listener before the view
        // is attached.
        refreshReadTime();
    }

    /**
     * Maps the sign-in button text to a tracking key by exact string match. It returns an empty
     * string when nothing matches, and reportSignIn treats that as nothing to log.
     */
    private String normalizeKey(String str) {
        if (str.equals(Strings.decodeKey(""))) {
            return Strings.decodeText("");
        }
        if (str.equals(Strings.decodeKey(""))) {
            return Strings.decodeText("");
        }
        if (str.equals(Strings.decodeKey(""))) {
            return Strings.decodeText("");
        }
        if (str.equals(Strings.decodeKey(""))) {
            return Strings.decodeText("");
        }
        return "";
    }

    /**
     * Only the error path acts: a non-empty error message is shown as a toast, and success is
     * ignored.
     */
    final void listenAccountErrors() {
        AccountManager.getInstance().queryAccount(AccountKind.class, new AccountManager.AccountManagerListener() {

            @Override
            public void onQueryAccountOk(Account2 account) {
            }

            @Override
            public void onQueryAccountError(Account2 account, String str) {
                if (!TextUtils.isEmpty(str)) {
                    ToastUtil.makeText(PullDownView.this.getContext(), str, 0).show();
                }
            }
        });
    }

    /**
     * Reloads the bookshelf feature if one has been set and otherwise does nothing; the listener
     * classes and the event-row handler call it before they act.
     */
    final void hideBookshelf() {
        if (this.bookshelfFeature != null) {
            this.bookshelfFeature.reload();
        }
    }

    /**
     * Creates the account listener on the first call and reuses it after that; each callback
     * re-renders the book count and the signature. It then resets the event row to the
     * arrow-and-logo layout with no title drawable, which is the same state bindEvent uses for an
     * event that has a quote.
     */
    private void bindAccountListener() {
        final RelativeLayout container = this.eventContainer;
        final TextView title = this.eventTitle;
        if (this.accountListener == null) this.accountListener = new AccountListener() {

            @Override
            public void onAccountLoginedTopHalf(Account2 account) {
                PullDownView.this.setBooksCount();
                PullDownView.this.setSignature();
            }

            @Override
            public void onAccountLoginedBottomHalf(Account2 account) {
                PullDownView.this.setBooksCount();
                PullDownView.this.setSignature();
            }

            @Override
            public void onAccountDetailChanged(Account2 account) {
                PullDownView.this.setBooksCount();
                PullDownView.this.setSignature();
            }

            @Override
            public void onAccountLogoff(Account2 account) {
                PullDownView.this.setBooksCount();
                PullDownView.this.setSignature();
            }
        };
        AccountManager.getInstance().addListener(this.accountListener);
        this.eventTitle.setCompoundDrawables(null, null, null, null);
        this.eventArrow.setVisibility(0);
        this.eventContent.setVisibility(8);
        this.eventLogo.setVisibility(0);
    }

    /**
     * Shows the event row and renders the given event, which must be non-null. If the container's
     * tag already equals it, the earlier binding is kept and nothing is redrawn.
     */
    private void bindEvent(final NoteAnchor event) {
        this.eventContainer.setVisibility(0);
        if (event.equals((NoteAnchor) this.eventContainer.getTag(AppResources.IdRes.tag_bookshelf_event__data))) {
            return;
        }
        this.eventContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PullDownView.this.hideBookshelf();
                WebPage webPage = new WebPage((PageHost) FeatureHost.from(PullDownView.this.getContext()));
                webPage.loadUrl(event.pageId);
                PullDownView.this.navigator.pushPageSmoothly(webPage, null);
                Tracker.getInstance().logEvent(Strings.decodeText(""), Strings.decodeText(""), Strings.decodeText(""));
            }
        });
        // The equality check above compares against this tag on the next call.
        this.eventContainer.setTag(AppResources.IdRes.tag_bookshelf_event__data, event);
        this.eventTitle.setText(event.bookId);
        this.eventButton.setText(event.chapterId);
        // The button icon shows only for an empty or short label: a 2-character label shows it,
        // and a 3-character label hides it.
        if (TextUtils.isEmpty(event.chapterId) || event.chapterId.length() <= 2) {
            this.eventButtonIcon.setVisibility(0);
        } else {
            this.eventButtonIcon.setVisibility(8);
        }
        // With a quote, the quote is loaded as an image into the logo and the arrow is shown.
        // Without one, the content view is shown and the title gets a dot drawable instead.
        if (event.hasQuote()) {
            this.eventTitle.setCompoundDrawables(null, null, null, null);
            this.eventArrow.setVisibility(0);
            this.eventContent.setVisibility(8);
            this.eventLogo.setVisibility(0);
            Glide.with(getContext()).load(event.quote).dontAnimate().into(this.eventLogo);
            return;
        }
        this.eventArrow.setVisibility(8);
        this.eventContent.setVisibility(0);
        this.eventLogo.setVisibility(8);
        this.eventTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(AppResources.DrawableIds.bookshelf__bookshelf_pull_down_view__rectangle_dot), null, null, null);
    }

    /**
     * Always returns true. It also refreshes the book count and binds the account listener, so one
     * call brings the read time, the count and the listener up to date.
     */
    public boolean refreshReadTime() {
        setBooksCount();
        // Seconds read, converted to whole hours
        long totalHours = (this.readingTime.getReadSeconds() / 60) / 60;
        // Both divisions truncate, so 7199 seconds gives 1 hour and 3599 seconds gives 0.
        int hours = (int) totalHours;
        // Above 10000 hours the value is shown in units of ten thousand hours, so 25000 hours
        // becomes 2.5 before it is formatted with the pattern. Exactly 10000 still takes the plain
        // branch.
        if (hours > 10000) {
            DecimalFormat decimalFormat = new DecimalFormat(Strings.decodeText(""));
            this.readTimeText.setText(decimalFormat.format(((float) hours) / 10000.0f));
            this.readUnitText.setText(AppResources.StringRes.bookshelf__sign_in_view__ten_thousand_hour);
        } else {
            this.readTimeText.setText(String.valueOf(totalHours));
            this.readUnitText.setText(AppResources.StringRes.bookshelf__sign_in_view__hour);
        }
        bindAccountListener();
        return true;
    }

    public void onHidden() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener already exists here because the constructor's refreshReadTime created it.
        // The count and signature are refreshed because changes made while the view was detached
        // were not delivered.
        AccountManager.getInstance().addListener(this.accountListener);
        setBooksCount();
        setSignature();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the add in onAttachedToWindow, so the manager stops calling back into a
        // detached view.
        AccountManager.getInstance().removeListener(this.accountListener);
        super.onDetachedFromWindow();
    }

    /**
     * Logs a sign-in event with the current user id, then logs a second event keyed by the
     * converted button text, but only when normalizeKey finds a match.
     */
    public void reportSignIn() {
        Tracker.getInstance().logEvent(Strings.decodeText(""), AccountManager.getInstance().getUserId(), "");
        String cht2chsText = DkUtils.cht2chsText(this.signInButton.getText().toString());
        String normalizeKey = normalizeKey(cht2chsText);
        if (!TextUtils.isEmpty(normalizeKey)) {
            Tracker.getInstance().logEvent(Strings.decodeText(""), normalizeKey, Strings.decodeText(""));
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public View getSignInView() {
        return this.signInView;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBooksCount() {
        if (this.moreText != null) {
            // The total is cloud shelf books plus registry books, so 3 and 2 give 5; it is shown
            // next to the completed-book count from PageRange.
            Integer bookCount = Integer.valueOf(CloudBookManager.getInstance().getShelfBooks().size() + BookRegistry.getInstance().getBooks().size());
            String countText = String.valueOf(bookCount);
            String countLabel = Strings.decodeKey("") + countText + Strings.decodeKey("");
            String text = new StringBuilder(Strings.decodeKey("")).append(Strings.decodeText("")).append(PageRange.getInstance().getCompletedBooks().length).append(Strings.decodeKey("")).append(countLabel).toString();
            this.moreText.setText(text);
        }
    }

    public void setBookshelfFeature(BookStore bookshelfFeature) {
        this.bookshelfFeature = bookshelfFeature;
    }

    public void setBookshelfView(DownloadStore bookshelfView) {
        this.bookshelfView = bookshelfView;
    }

    /**
     * Shows the current account's signature in the event title, and falls back to a resource
     * string when there is no account or the signature is empty. It also replaces the title's
     * click listener with one that opens the signature editor.
     */
    public void setSignature() {
        AbstractAccountService account = AccountManager.getInstance().getCurrentAccount();
        String signature = account == null ? "" : account.getProfile().signature;
        if (signature.isEmpty()) {
            signature = getResources().getString(AppResources.StringRes.bookshelf__sign_in_view__signed);
        }
        // Long signatures are cut to 20 characters
        if (signature.length() > 20) {
            // A 25-character signature keeps its first 20 characters and gets a suffix appended; a
            // signature of exactly 20 characters is left as it is.
            signature = signature.substring(0, 20) + Strings.decodeKey("");
        }
        this.eventTitle.setText(signature);
        this.eventTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Casts the context directly to PageHost, unlike the FeatureHost lookup used by
                // the other handlers.
                new SignatureChangeView((PageHost) PullDownView.this.getContext()).show();
            }
        });
    }
}
