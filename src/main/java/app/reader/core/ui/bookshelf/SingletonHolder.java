/*
 * Builds a drop-down bookshelf menu from a layout chosen by the supplied provider and wires each
 * row to an action: purchased books, toggling local-book visibility, importing local files, Wi-Fi
 * transfer, reading history and bookshelf style. Several rows log a tracking event, store their
 * real work as the dismiss callback, then call requestBack, so the work is set before the menu
 * starts to close. The Wi-Fi row instead hands off to a second popup through showMenu. Each time
 * the menu becomes active, onActive refreshes the purchased label and the new-item dots from app
 * settings.
 */
package app.reader.core.ui.bookshelf;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.reader.util.LayoutUtils;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.book.model.PageRange;
import app.reader.core.domain.bookshelf.DownloadState;
import app.deeplink.handler.ConditionalTabOpener;
import app.deeplink.PageNavigator;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountManager.AccountManagerListener;
import app.login.core.AppHolder;
import app.login.core.DeviceBrand;
import app.books.reader.domain.stats.Tracker;
import app.ui.settings.BookshelfStyleView;
import framework.page.PageHost;
import app.reader.res.AppResources;
import app.bookshelf.explorer.BookStore;
import app.bookshelf.explorer.FileOpenPage;
import app.bookshelf.explorer.MenuDownPopup;
import app.bookshelf.explorer.MenuIdProvider;
import app.bookshelf.explorer.PageDrawableBase;
import app.bookshelf.explorer.ReadHistoryView;

/**
 * Feature objects are looked up once from the context in the constructor, and the click handlers
 * act through them.
 */
public class SingletonHolder extends MenuDownPopup {

	private final TextView showBooks;
	private final TextView purchasedBooksText;
	private final View purchasedBooksDot;
	private final View readHistoryDot;
	/**
	 * Holds the show-local flag that the show row toggles and updateShowButton reads back.
	 */
	private final PageDrawableBase drawableBase;
	/**
	 * Used to push full pages, half pages and popups on behalf of the menu rows.
	 */
	private final ReaderFeature pageStack;
	private final BookStore bookStore;
	private final ConditionalTabOpener tabOpener;
	{
		// Instance initializers run right after super(host) returns, so getContext() already works
		// here, and tabOpener is set before any click listener below can use it.
		PageNavigator pageNavigator = new PageNavigator(getContext());
		tabOpener = new ConditionalTabOpener(pageNavigator);
	}
	private final View bookshelfStyleDot;
	
	public SingletonHolder(PageHost host, MenuIdProvider layoutProvider) {
		super(host);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated without a parent; addMenuContent at the end of the constructor attaches it to
		// the menu.
		View content = inflater.inflate(layoutProvider.getLayoutId(), null);
		
		pageStack = getContext().queryFeature(ReaderFeature.class);
		drawableBase = getContext().queryFeature(PageDrawableBase.class);
		bookStore = getContext().queryFeature(BookStore.class);
		
		showBooks = (TextView) content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__show_books);
		
		purchasedBooksText = (TextView) content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__purchased_books_text);
		purchasedBooksDot = content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__purchased_books_dot);
		readHistoryDot = content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__read_history_dot);
		
		LayoutUtils.setOnClickListener(content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__purchased_books), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker.getInstance().logEvent(Strings.text(""), Strings.text(""), Strings.text(""));
				// The account query runs inside the dismiss callback, and requestBack is called
				// only after the callback is stored.
				setDismissCallback(new Runnable() {
					@Override
					public void run() {
						AppHolder.getSettings().setLoginPrompt(false);
						// Only a successful query opens the tab; the error callback does nothing,
						// so a failed query leaves the user where they were.
						AccountManager.getInstance().queryAccount(AccountKind.class, new AccountManagerListener() {
							
							@Override
							public void onQueryAccountOk(Account2 result) {
								tabOpener.handle(getContext(), null, true, null);
							}
							
							@Override
							public void onQueryAccountError(Account2 account, String msg) {
							}
						});
					}
				});
				requestBack();
			}
		});
		
		// Sets the starting look only when local books are shown, adding the text that
		// updateShowButton never changes; otherwise the layout's defaults stay.
		if(drawableBase.isShowLocal()) {
			Drawable show = getResources().getDrawable(AppResources.DrawableIds.bookshelf__bookshelf_menu_view__show);
			show.setBounds(0, 0, show.getMinimumWidth(), show.getMinimumHeight());
			showBooks.setCompoundDrawables(show, null, null, null);
			showBooks.setText(AppResources.StringRes.bookshelf__add_book_menu_view__show_local);
			// The same highlight color that updateShowButton applies in its show branch.
			showBooks.setTextColor(Color.rgb(240, 130, 24));
		}
		showBooks.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker.getInstance().logEvent(Strings.text(""), Strings.text(""), Strings.text(""));
				// Flips the stored flag first so that updateShowButton reads the new value when it
				// redraws the icon and color.
				drawableBase.setShowLocal(!drawableBase.isShowLocal());
				updateShowButton();
			}
		});
		
		content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__import_local_books).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker.getInstance().logEvent(Strings.text(""), Strings.text(""), Strings.text(""));
				setDismissCallback(new Runnable() {
					
					@Override
					public void run() {
						pageStack.pushPageSmoothly(new FileOpenPage(getContext()), null);
					}
				});
				requestBack();
			}
		});
		
		content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__show_wifi).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker.getInstance().logEvent(Strings.text(""), Strings.text(""), Strings.text(""));
				// The menu is not closed here; showMenu passes this menu's position and dismiss
				// callback to the transfer popup.
				showMenu(new WifiBookTransferPage(getContext()));
			}
		});
		
		content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__read_history).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tracker.getInstance().logEvent(Strings.text(""), Strings.text(""), Strings.text(""));
				setDismissCallback(new Runnable() {
					
					@Override
					public void run() {
						pageStack.pushPageSmoothly(new ReadHistoryView(getContext(), true, Strings.text("")), null);
					}
				});
				requestBack();
			}
		});
		
		bookshelfStyleDot = content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__bookshelf_style_dot);
		
		content.findViewById(AppResources.IdRes.bookshelf__bookshelf_menu_view__bookshelf_style).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No dismiss callback is used, so the half page is pushed at once while this menu
				// is going back.
				requestBack();
				pageStack.pushHalfPageSmoothly(new BookshelfStyleView(getContext()), null);
			}
		});
		
		addMenuContent(content);
		
		// The same description is reused by the accessibility delegate below.
		getContentView().setContentDescription(getString(AppResources.StringRes.bookshelf__bookshelf_tab_view__menu__content_description));
		// Window state changes are announced as a focus event carrying the menu's description.
		getContentView().setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
		        // Checks for null before reading the type; any other event goes to the default
		        // handling.
		        if(event != null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
		        	event.setContentDescription(getString(AppResources.StringRes.bookshelf__bookshelf_tab_view__menu__content_description));
		        	event.setEventType(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		        } else {
		        	super.onPopulateAccessibilityEvent(host, event);
		        }
		    }
		});
	}
	
	/**
	 * Only the icon and text color change here; the label text stays whatever the constructor or
	 * layout set. Bounds are set on each drawable because setCompoundDrawables draws using the
	 * drawable's own bounds.
	 */
	private void updateShowButton() {
		if(drawableBase.isShowLocal()) {
			Drawable show = getResources().getDrawable(AppResources.DrawableIds.bookshelf__bookshelf_menu_view__show);
			show.setBounds(0, 0, show.getMinimumWidth(), show.getMinimumHeight());
			showBooks.setCompoundDrawables(show, null, null, null);
			showBooks.setTextColor(Color.rgb(240, 130, 24));
		} else {
			Drawable hide = getResources().getDrawable(AppResources.DrawableIds.bookshelf__bookshelf_menu_view__hide);
			hide.setBounds(0, 0, hide.getMinimumWidth(), hide.getMinimumHeight());
			showBooks.setCompoundDrawables(hide, null, null, null);
			showBooks.setTextColor(Color.rgb(0, 0, 0));
		}
	}
	
	/**
	 * Lets a second popup take this menu's place: it opens at the same top offset and inherits the
	 * current dismiss callback, so the action stored by this menu still runs when the new popup is
	 * dismissed.
	 */
	public void showMenu(final MenuDownPopup popup) {
		popup.setMenuTopMargin(getContentTopPadding());
		popup.setDismissCallback(getDismissCallback());
		// This menu detaches only once the new popup is active and visible, so the two never leave
		// the screen empty between them.
		popup.runAfterActive(new Runnable() {
			@Override
			public void run() {
				popup.setMenuVisible(true);
				requestDetach();
			}
		});
		pageStack.showPopup(popup);
	}
	
	@Override
	protected void onActive(boolean activeAnimOver) {
		super.onActive(activeAnimOver);
		
		// Sync is switched on only after the opening animation has finished, and only when it was
		// off.
		if(activeAnimOver) {
			if(!AppHolder.getSettings().isSyncEnabled()) {
				AppHolder.getSettings().setSyncEnabled(true);
			}
		}
		
		// Null-checked because findViewById returns null when the provider's layout lacks this
		// view.
		if(purchasedBooksText != null) {
			// Anonymous accounts see the purchased label; any other brand sees the to-own label.
			if(AccountManager.getInstance().getBrand().equals(DeviceBrand.ANONYMOUS)) {
				purchasedBooksText.setText(AppResources.StringRes.surfing__shared__purchased);
			} else {
				purchasedBooksText.setText(AppResources.StringRes.bookshelf__add_book_menu_view__to_own);
			}
		}
		// Dots are only ever made visible here; nothing in this class hides them again.
		if(AppHolder.getSettings().isPurchasedDotVisible() && purchasedBooksDot != null) {
			purchasedBooksDot.setVisibility(View.VISIBLE);
		}
		if(!AppHolder.getSettings().isReadHistoryViewed()) {
			readHistoryDot.setVisibility(View.VISIBLE);
		}
		if(PageRange.getInstance().getLoadState() != DownloadState.LoadState.NONE) {
		}
	}
}
