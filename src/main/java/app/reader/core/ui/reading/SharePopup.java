/*
 * Builds a small arrow panel with a single share button and shows it in a popup window anchored to
 * a screen rectangle. The constructor assembles the panel and then hands that same panel to the
 * popup window. showAt opens the window and positions the panel at the anchor. Tapping share
 * records an analytics event, dismisses the popup and passes the book and page to the listener.
 */
package app.reader.core.ui.reading;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import app.reader.core.util.Strings;
import app.reader.ui.widget.ArrowPanel;
import app.reader.ui.widget.ArrowScrollBar;
import app.reader.ui.widget.TextButton;
import app.client.reader.stats.Analytics;
import app.pdf.layout.page.PageItem;
import app.book.model.BookItem;
import app.reader.util.CommonUtils;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;
import com.zalratec.res.R;

public class SharePopup extends BasePage {
	private final PageItem pageItem;
	private final BookItem book;
	private final AdEventSource popupWindow;
	private final ShareListener listener;
	
	public SharePopup(PageHost host, BookItem book, PageItem item, ShareListener listener) {
		super(host);
		
		final ArrowPanel contentLayout = new ArrowPanel(getContext(), null);
		setContentView(contentLayout);
		// buildContent runs before popupWindow, book, pageItem and listener are assigned. This
		// works only because its click handlers read those fields later, when a click happens.
		buildContent();

		popupWindow = new AdEventSource(getContext());
		// The panel set as this page's content also becomes the popup window's content.
		popupWindow.setContentView(getContentLayout());
		this.book = book;
		this.pageItem = item;
		this.listener = listener;
	}
	
	private void buildContent() {
		ArrowPanel contentLayout = getContentLayout();
		final ArrowScrollBar scrollBar = new ArrowScrollBar(getContext(), null);
		scrollBar.setScrollRightResource(R.drawable.general__shared__arrow_right_13dip_ffffff);
		// Adds a 10 dp inner margin on all four sides, converted to pixels for this context.
		scrollBar.setContentMargins(CommonUtils.dpToPx(getContext(), 10.0f), CommonUtils.dpToPx(getContext(), 10.0f), CommonUtils.dpToPx(getContext(), 10.0f), CommonUtils.dpToPx(getContext(), 10.0f));
		scrollBar.setScrollLeftResource(R.drawable.general__shared__arrow_left_13dip_ffffff);
		scrollBar.setBackgroundResource(R.drawable.reading__annotation_operator_view__bg2);
		
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.reading__menu_button_view, null);
		TextButton b = (TextButton)v.findViewById(R.id.reading__menu_button_view__button);
		b.setText(R.string.reading__textinteract_view___share);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.getInstance().track(
						Strings.text(""),
						Strings.text(""));
				
				// The popup is closed before the listener runs, so whatever the listener opens
				// does not sit under it.
				popupWindow.dismiss();
				listener.onShare(book, pageItem);
			}
		});
		
		scrollBar.setContent(v);
		contentLayout.addContent(scrollBar, null);
		
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		// Adds 8 dp of padding above and below the content, and none at the sides.
		contentLayout.setContentPadding(0, CommonUtils.dpToPx(getContext(), 8.0f), 0, CommonUtils.dpToPx(getContext(), 8.0f));
		contentLayout.setUpArrow(R.drawable.reading__annotation_operator_view__up_arrow2);
		contentLayout.setDownArrow(R.drawable.reading__annotation_operator_view__down_arrow2);
		// Taps on the panel outside the button close the popup without sharing.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	private ArrowPanel getContentLayout() {
		return (ArrowPanel)getContentView();
	}
	
	public void showAt(Rect anchorRect) {
		popupWindow.show();
		// The window is shown first, then the panel is placed against the single anchor rectangle,
		// timed by DisplayUtils.getAnimDuration(1).
		getContentLayout().showAt(new Rect[] { anchorRect }, true, (int) DisplayUtils.getAnimDuration(1));
	}

}
