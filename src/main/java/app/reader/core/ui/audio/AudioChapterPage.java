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

import app.reader.core.PopupFeature;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.reader.core.ui.widget.LabelView;
import app.reader.core.ui.widget.web.WebPageController;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.core.domain.book.Book;
import app.reader.core.domain.book.ChapterInfo;
import app.login.core.AccountManager;
import app.reader.core.domain.account.Account;
import app.reader.core.domain.config.ServerConfig;
import app.reader.res.R;
import app.reader.base.stats.LogType;
import app.reader.base.stats.Analytics;
import app.reader.base.controller.Controller;
import app.reader.base.controller.ManagedContextUtils;
import app.reader.base.controller.ManagedContext;
import app.reader.base.ui.UiUtils;
import app.reader.base.event.ValueChange;

public
class AudioChapterPage extends Controller
{
	private final LinearLayout serverInfoLayout;
	private final FrameLayout couponLayout;
	private final LabelView tipView;

	private final Book book;
	private final ChapterInfo chapterInfo;
	private final int chapterIndex;

	private boolean autoPayEnabled = true;

	public
	AudioChapterPage(ManagedContext parentH, Book book, int chapterIndex, JSONObject statusJo, boolean couponEnabled) {
		super(parentH);
		this.book = book;
		this.chapterIndex = chapterIndex;
		this.chapterInfo = (ChapterInfo) this.book.getChapters().get(this.chapterIndex);

		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.reading__chapter_not_purchased_view_audio, null);
		int r = UiUtils.dip2px(getContext(), 6);
		int bgColor = getContext().getResources().getColor(R.color.general__shared__ffffff);
		contentView.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(bgColor), r));
		contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setContentView(contentView);

		{
			this.serverInfoLayout = (LinearLayout) contentView.findViewById(R.id.reading__chapter_not_purchased_view__server_info);
			this.tipView = (LabelView) contentView.findViewById(R.id.reading__chapter_not_purchased_view__tip);
			this.couponLayout = (FrameLayout) contentView.findViewById(R.id.reading__chapter_not_purchased_view_coupon__layout);

			this.couponLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPayPage(ServerConfig.getInstance().getCouponUrl());
				}
			});

			if (couponEnabled) {
				this.couponLayout.setVisibility(View.VISIBLE);
			}
			else {
				this.couponLayout.setVisibility(View.GONE);
			}

			this.renderChapterOptions(statusJo);
		}
	}

	private void
	openPayPage(final String url) {
		AccountManager.getInstance().queryAccount(new AccountManager.QueryAccountListener() {
			@Override
			public void onQueryAccountOk(Account account) {
				ManagedContext pf = ManagedContextUtils.findHost(getContext());
				if (pf == null) return;

				WebPageController webPage = new WebPageController(pf) {
					@Override
					protected WebPageController.JavascriptImpl newJavascriptImpl() {
						return new WebPageController.JavascriptImpl() {
							@Override
							@JavascriptInterface
							public void confirmAutoPay(String bookUuid) {
								if (bookUuid.equals(book.getBookUuid())) {
									Analytics.getInstance().log(
											LogType.EVENT,
											Strings.decode(""),
											Strings.decode(""),
											"" + autoPayEnabled,
											book.getBookTitle(), bookUuid);
									book.onChange(new ValueChange(autoPayEnabled));
									book.save();
								}
							}
						};
					}
				};
				webPage.loadUrl(url);

				PopupFeature pf1 = pf.queryFeature(PopupFeature.class);
				if (pf1==null) {
					return;
				}

				if (webPage.transparent()) {
					pf1.showPopup(webPage);
				}
				else {
					pf1.pushHalfPageSmoothly(webPage, null);
				}
			}

			@Override
			public void onQueryAccountError(Account account, String s) {
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void
	renderChapterOptions(JSONObject statusJo) {
		String headTipHtml = JsonHelper.getString(statusJo, Strings.decode(""));
		JSONArray chapterOptionsJa = JsonHelper.getArray(statusJo, Strings.decode(""), new JSONArray());

		{
			// 充值提示
			if (TextUtils.isEmpty(headTipHtml)) {
				headTipHtml = getContext().getString(R.string.audio__audio_player_view__pay_to_read);
			}
			this.tipView.setText(headTipHtml);
		}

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
				tv.setPadding(UiUtils.dip2px(getContext(), 5), 0, UiUtils.dip2px(getContext(), 5), UiUtils.dip2px(getContext(), 5));
				tv.setText(Html.fromHtml(title));
				tv.setTextColor(Color.parseColor(Strings.decode("")));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__c));
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(p);
				tv.setTag(tag);

				if (TextUtils.equals(tag, Strings.decode(""))) {
					// 按钮样式
					tv.setPadding(0, 0, 0, 0);
					tv.setGravity(Gravity.CENTER);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.general_font__shared__b));
					int margin = UiUtils.dip2px(getContext(), 10);
					p.bottomMargin = p.rightMargin = p.leftMargin = margin;
					p.width = UiUtils.dip2px(getContext(), 207);
					p.height = UiUtils.dip2px(getContext(), 36);
					if (TextUtils.equals(styleStr, Strings.decode(""))) {
						tv.setBackgroundResource(R.drawable.general__shared__rounded_hollow_button_orange);
						tv.setTextColor(getResources().getColor(R.color.general__shared__orange));
					}
					else {
						tv.setBackgroundResource(R.drawable.general__shared__rounded_button_orange);
						tv.setTextColor(Color.WHITE);
					}

					if (optionsLa.size() > 0) {
						View v = optionsLa.getLast();
						if (v.findViewWithTag(Strings.decode("")) == null) {
							p.topMargin = UiUtils.dip2px(getContext(), 25);
						}
					}
				}
				else if (TextUtils.equals(tag, Strings.decode(""))) {
					// 自动支付开关
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.general__shared__small_checkbox, 0, 0, 0);
					tv.setCompoundDrawablePadding(UiUtils.dip2px(getContext(), 5));
					tv.setSelected(autoPayEnabled);
				}

				// binding action
				final String bookTitle = book.getBookTitle();
				final String bookUuid = book.getBookUuid();
				final String authorName = chapterInfo.author;
				final long cid = chapterIndex;
				final String chapterTitle = chapterInfo.title;

				boolean clickable = (TextUtils.equals(tag, Strings.decode("")) || !TextUtils.isEmpty(url));

				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (TextUtils.equals(tag, Strings.decode(""))) {
							v.setSelected(!autoPayEnabled);
							autoPayEnabled = !autoPayEnabled;
						}

						if (!TextUtils.isEmpty(url)) {
							Analytics.getInstance().log(
									LogType.EVENT,
									Strings.decode(""),
									Strings.decode(""),
									bookTitle, bookUuid, authorName, cid, chapterTitle, tag, url);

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

		for (View v : optionsLa) {
			serverInfoLayout.addView(v);
		}
	}

	public Book
	getBook() {
		return this.book;
	}

	public int
	getChapterIndex() {
		return this.chapterIndex;
	}
}
