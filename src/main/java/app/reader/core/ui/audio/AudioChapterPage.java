/*
 * Builds the panel shown for an audio chapter that has not been purchased, inflating a rounded
 * white layout and filling it from a status JSON object. The constructor resolves the chapter
 * entry by index, wires the coupon area, then calls renderChapterOptions, which turns each JSON
 * option into a TextView, optionally grouped into horizontal rows, and appends them to the server
 * info container. Clicks on the coupon area or on options with a URL go through openPayPage, which
 * queries the account before showing a WebPage as a popup or half page. The autoPayEnabled flag is
 * shared between the checkbox option's click handler and that page's confirmAutoPay callback.
 */
package app.reader.core.ui.audio;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.store.search.WebPage;
import app.reader.ui.widget.RoundedDrawable;
import app.book.model.CloudChapterBook;
import app.book.model.ChapterEntry;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.login.core.AccountManagerListener;
import app.api.book.AppConfig;
import app.reader.res.R;
import app.client.reader.stats.Analytics;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.event.AutoPayEvent;

public
class AudioChapterPage extends BasePage
{
	/**
	 * Container that receives every option view built by renderChapterOptions, in JSON order.
	 */
	private final LinearLayout serverInfoLayout;
	private final FrameLayout couponLayout;
	private final TextView tipView;

	private final CloudChapterBook book;
	private final ChapterEntry chapterInfo;
	private final int chapterIndex;

	/**
	 * Current auto-pay checkbox state; starts on, flips on each checkbox click, and is handed to
	 * the book when the web page confirms auto-pay.
	 */
	private boolean autoPayEnabled = true;

	public
	AudioChapterPage(PageHost parentH, CloudChapterBook book, int chapterIndex, JSONObject statusJo, boolean couponEnabled) {
		super(parentH);
		this.book = book;
		this.chapterIndex = chapterIndex;
		// chapterIndex is used directly as a position in the book's chapter list; this entry
		// supplies the author and title captured by each option.
		this.chapterInfo = (ChapterEntry) this.book.getChapters().get(this.chapterIndex);

		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__chapter_not_purchased_view_audio, null);
		// Corner radius of 6 dp converted to pixels for the rounded white background.
		int r = DisplayUtils.dip2px(getContext(), 6);
		int bgColor = getContext().getResources().getColor(R.color.general__shared__ffffff);
		contentView.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(bgColor), r));
		contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setContentView(contentView);

		{
			this.serverInfoLayout = (LinearLayout) contentView.findViewById(R.id.reading__chapter_not_purchased_view__server_info);
			this.tipView = (TextView) contentView.findViewById(R.id.reading__chapter_not_purchased_view__tip);
			this.couponLayout = (FrameLayout) contentView.findViewById(R.id.reading__chapter_not_purchased_view_coupon__layout);

			this.couponLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayPage(AppConfig.getInstance().getCouponUrl());
				}
			});

			if (couponEnabled) {
				this.couponLayout.setVisibility(View.VISIBLE);
			}
			else {
				this.couponLayout.setVisibility(View.GONE);
			}

			// Runs last because it writes into tipView and serverInfoLayout, which are assigned
			// just above.
			this.renderChapterOptions(statusJo);
		}
	}

	private void
	openPayPage(final String url) {
		// The web page is built only inside the success callback of the account query; the error
		// callback shows nothing.
		AccountManager.getInstance().queryAccount(new AccountManagerListener() {
			@Override
			public void onQueryAccountOk(Account2 account) {
				PageHost pf = getContext();
				// getContext can return null here, in which case no page is opened.
				if (pf == null) return;

				WebPage webPage = new WebPage(pf) {
					@Override
					protected WebPage.JavascriptImpl newJavascriptImpl() {
						return new WebPage.JavascriptImpl() {
							@Override
							@JavascriptInterface
							public void confirmAutoPay(String bookUuid) {
								// Only a confirmation for this page's book counts; the current
								// autoPayEnabled value is wrapped in an AutoPayEvent and the book
								// is saved right after.
								if (bookUuid.equals(book.getBookUuid())) {
									Analytics.getInstance().logEvent(
											Strings.decode(""),
											Strings.decode(""));
									book.onAutoPayEvent(new AutoPayEvent<>(autoPayEnabled));
									book.save();
								}
							}
						};
					}
				};
				webPage.loadUrl(url);

				// Without a ReaderFeature on the host, the page has loaded its URL but is never
				// shown.
				ReaderFeature pf1 = pf.queryFeature(ReaderFeature.class);
				if (pf1==null) {
					return;
				}

				// Transparent pages appear as popups; others slide in as a half page.
				if (webPage.transparent()) {
					pf1.showPopup(webPage);
				}
				else {
					pf1.pushHalfPageSmoothly(webPage, null);
				}
			}

			@Override
			public void onQueryAccountError(Account2 account, String s) {
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void
	renderChapterOptions(JSONObject statusJo) {
		// A missing options array defaults to an empty one, so the loop below adds nothing.
		String headTipHtml = JsonHelper.optString(statusJo, Strings.decode(""));
		JSONArray chapterOptionsJa = JsonHelper.optArray(statusJo, Strings.decode(""), new JSONArray());

		{
			// 充值提示
			if (TextUtils.isEmpty(headTipHtml)) {
				// An empty or missing tip falls back to the localized pay-to-read string.
				headTipHtml = getContext().getString(R.string.audio__audio_player_view__pay_to_read);
			}
			this.tipView.setText(headTipHtml);
		}

		// Holds top-level views in order; its last element can be replaced by a horizontal row
		// when a later option joins that line.
		LinkedList<View> optionsLa = new LinkedList<View>();
		for (int i = 0; i < chapterOptionsJa.length(); ++i) {
			try {
				JSONObject jo = chapterOptionsJa.getJSONObject(i);

				final String tag = jo.optString(Strings.decode(""), Strings.decode(""));
				final String title = jo.optString(Strings.decode(""), "");
				final String url = jo.optString(Strings.decode(""), "");
				final String lineGroupStr = jo.optString(Strings.decode(""), Strings.decode(""));
				final String styleStr = jo.optString(Strings.decode(""), "");

				TextView tv = new TextView(getContext());
				// Default option look: 5 dp side and bottom padding, wrap-content size, and the
				// tag stored on the view so later options can find it with findViewWithTag.
				tv.setPadding(DisplayUtils.dip2px(getContext(), 5), 0, DisplayUtils.dip2px(getContext(), 5), DisplayUtils.dip2px(getContext(), 5));
				tv.setText(Html.fromHtml(title));
				tv.setTextColor(Color.parseColor(Strings.decode("")));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__c));
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(p);
				tv.setTag(tag);

				if (TextUtils.equals(tag, Strings.decode(""))) {
					// 按钮样式
					tv.setPadding(0, 0, 0, 0);
					// Button options get a fixed 207 x 36 dp size with 10 dp side and bottom
					// margins; a matching styleStr picks the hollow orange look, anything else the
					// filled one.
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__b));
					int margin = DisplayUtils.dip2px(getContext(), 10);
					p.bottomMargin = p.rightMargin = p.leftMargin = margin;
					p.width = DisplayUtils.dip2px(getContext(), 207);
					p.height = DisplayUtils.dip2px(getContext(), 36);
					if (TextUtils.equals(styleStr, Strings.decode(""))) {
						tv.setBackgroundResource(R.drawable.general__shared__rounded_hollow_button_orange);
						tv.setTextColor(getResources().getColor(R.color.general__shared__orange));
					}
					else {
						tv.setBackgroundResource(R.drawable.general__shared__rounded_button_orange);
						tv.setTextColor(Color.WHITE);
					}

					// A 25 dp top gap is added only when the previous view neither is nor contains
					// a view with the checked tag, so a button placed after other content is
					// spaced apart.
					if (optionsLa.size() > 0) {
						View v = optionsLa.getLast();
						if (v.findViewWithTag(Strings.decode("")) == null) {
							p.topMargin = DisplayUtils.dip2px(getContext(), 25);
						}
					}
				}
				else if (TextUtils.equals(tag, Strings.decode(""))) {
					// 自动支付开关
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__small_checkbox, 0, 0, 0);
					tv.setCompoundDrawablePadding(DisplayUtils.dip2px(getContext(), 5));
					// The checkbox drawable's selected state mirrors autoPayEnabled at build time.
					tv.setSelected(autoPayEnabled);
				}

				// binding action
				final String bookTitle = book.getTitle();
				final String bookUuid = book.getBookUuid();
				final String authorName = chapterInfo.author;
				final long cid = chapterIndex;
				final String chapterTitle = chapterInfo.title;

				// setOnClickListener makes the view clickable, so setClickable runs after it to
				// switch plain text options back off; only the checkbox tag or a non-empty URL
				// keeps clicks.
				boolean clickable = (TextUtils.equals(tag, Strings.decode("")) || !TextUtils.isEmpty(url));

				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TextUtils.equals(tag, Strings.decode(""))) {
							// The view's selection is set to the new value before the flag flips,
							// keeping the two in step.
							v.setSelected(!autoPayEnabled);
							autoPayEnabled = !autoPayEnabled;
						}

						// Any option with a URL, the checkbox included, logs an event and opens
						// that URL through openPayPage.
						if (!TextUtils.isEmpty(url)) {
							Analytics.getInstance().logEvent(
									Strings.decode(""),
									Strings.decode(""));

							openPayPage(url);
						}
					}
				});
				tv.setClickable(clickable);

				View httpsAddressView;
				// 水平布局
				if (TextUtils.equals(lineGroupStr, Strings.decode("")) && optionsLa.size() > 0) {
					LinearLayout lo;
					if (optionsLa.getLast() instanceof LinearLayout) {
						lo = (LinearLayout) optionsLa.getLast();
					}
					else {
						lo = new LinearLayout(getContext());
						lo.setOrientation(LinearLayout.HORIZONTAL);
						lo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						View lastView = optionsLa.getLast();
						lo.addView(lastView);
					}
					// The last entry is removed in both branches, as it is either the reused row
					// or the view just moved into the new row; the row is added back below.
					optionsLa.removeLast();
					lo.addView(tv);
					httpsAddressView = lo;

				}
				else {
					httpsAddressView = tv;
				}

				optionsLa.add(httpsAddressView);
			}
			catch (Throwable tr) {
			}

		}

		// Views are attached only after the loop because rows can still change while later options
		// are read.
		for (View v : optionsLa) {
			serverInfoLayout.addView(v);
		}
	}

	public CloudChapterBook
	getBook() {
		return this.book;
	}

	public int
	getChapterIndex() {
		return this.chapterIndex;
	}
}
