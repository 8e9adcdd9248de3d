/*
 * Builds a white share card showing a user name with a source label, one or two texts, an optional
 * book cover with title and authors, and a QR code with a hint. The constructor inflates the
 * layout and adds a hand-built info row whose onMeasure fits the name beside the source texts.
 * bindSource sets the source text, the first text and the label, then calls bindContent, which
 * fills the book block, splits the line budget and resolves the QR link. setAccount sets the name.
 */
package account.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.privacy.ReaderUtils;
import com.zalratec.app.common.QrCodeEncoder;
import app.reader.core.util.Strings;
import app.login.core.Account2;
import app.login.core.AccountBase;
import app.login.core.AccountUser;
import app.book.model.BookItem;
import app.cloud.books.BookNote;
import app.api.book.AppConfig;
import app.api.book.BookInfo;
import account.share.ShareContent.ShareType;
import app.reader.ui.widget.PageObject;
import app.reader.ui.widget.JustifiedTextView;
import app.core.ui.scroll.DisplayUtils;
import app.pdf.core.callback.ResultCallback;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class ShareCardView extends RelativeLayout {

	/**
	 * Line budget shared by the two text views; bindContent splits it, and each branch that hides
	 * one text gives the whole budget to the other.
	 */
	private static final int MaxNoteLines = 27 ;

	private final JustifiedTextView pubTextView;

	private final ImageView coverView;

	private final ImageView qrCodeView;

	private final JustifiedTextView contentView;

	private final PageObject coverDrawable;;

	private final TextView titleView;

	private final TextView authorView;

	private final TextView nameView;

	private final TextView sourceView;

	private final TextView sourceLabelView;

	private final TextView hintView;

	/**
	 * Starts true and is cleared only when the QR step ends, by success, failure or the no-source
	 * path; isBusy reads it.
	 */
	private boolean loading = true;
	private final String channel;

	public ShareCardView(Context context, String channel) {
		this(context, null, channel);
	}

	public ShareCardView(Context context, AttributeSet attrs, String channel) {
		super(context, attrs);
		this.channel = channel;

		View root = LayoutInflater.from(context).inflate(LayoutIds.account__share_bitmap_factory_view, this, false);
		((LinearLayout) root).setBackgroundColor(Color.WHITE);
		addView(root);


		pubTextView = (JustifiedTextView) findViewById(IdRes.account__share_bitmap_factory_view__pub_text);

		coverView = (ImageView) findViewById(IdRes.account__share_bitmap_factory_view__cover);
		qrCodeView = (ImageView) findViewById(IdRes.account__share_bitmap_factory_view__qrcode);

		contentView = (JustifiedTextView) findViewById(IdRes.account__share_bitmap_factory_view__pub_content);
		titleView = (TextView) findViewById(IdRes.account__share_bitmap_factory_view__title);
		authorView = (TextView) findViewById(IdRes.account__share_bitmap_factory_view__author);

		hintView = (TextView) findViewById(IdRes.account__share_bitmap_factory_view__hint);

		coverDrawable = new PageObject(getContext(), 0);

		setBackgroundColor(0);

		pubTextView.setLineGap(1.6);
		pubTextView.setFirstLineIndent(2.0);
		pubTextView.setGravity(Gravity.FILL_HORIZONTAL);
		contentView.setLineGap(1.6);
		contentView.setFirstLineIndent(2.0);
		contentView.setGravity(Gravity.FILL_HORIZONTAL);


		// The name gets width 0 from its layout params, so after the normal pass it is sized here
		// so that name, label and source share the row's width.
		LinearLayout infoLayout = new LinearLayout(getContext()){
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				if(nameView.getMeasuredWidth() != 0){
					return;
				}

				TextPaint paint = nameView.getPaint();

				int nameWidth = (int) Math.ceil(paint.measureText(String.valueOf(nameView.getText())));

				if(nameWidth + sourceLabelView.getMeasuredWidth() + sourceView.getMeasuredWidth() > getMeasuredWidth()){
					// Shrink the name text step by step until it fits beside the source labels
					int avalibleWidth = getMeasuredWidth() - sourceLabelView.getMeasuredWidth() - sourceView.getMeasuredWidth();
					int testSize = 15;
					// Tries 15, 14 and 13 dp in turn, stopping as soon as the name fits; the size
					// never goes below 13.
					while(nameWidth > avalibleWidth && testSize > 12){
						paint.setTextSize(DisplayUtils.toPixels(getContext(), testSize));
						nameWidth = (int) Math.ceil(paint.measureText(String.valueOf(nameView.getText())));
						testSize--;
					}
					// Fitted or not, the name gets exactly the remaining width and its middle
					// ellipsis absorbs any overflow; the source keeps the width from the normal
					// pass.
					nameWidth = getMeasuredWidth() - sourceLabelView.getMeasuredWidth() - sourceView.getMeasuredWidth();
					nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}else{
					// The name fits; the source text takes the remaining width
					nameView.measure(MeasureSpec.makeMeasureSpec(nameWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					int sourceWidth = getMeasuredWidth() - sourceLabelView.getMeasuredWidth() - nameWidth;
					int sourceHeight = sourceView.getMeasuredHeight();
					sourceView.measure(MeasureSpec.makeMeasureSpec(sourceWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(sourceHeight, MeasureSpec.AT_MOST));
				}
			}
		};
		infoLayout.setGravity(Gravity.BOTTOM);

		nameView = new TextView(getContext());
		nameView.setTextColor(getResources().getColor(ColorRes.general__shared__c1));
		nameView.getPaint().setFakeBoldText(true);
		nameView.setSingleLine(true);
		nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		infoLayout.addView(nameView, new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));

		sourceLabelView = new TextView(getContext());
		sourceLabelView.setTextColor(getResources().getColor(ColorRes.general__shared__c7));
		sourceLabelView.setPadding(DisplayUtils.toPixels(getContext(), 6), 0, DisplayUtils.toPixels(getContext(), 10), 0);
		sourceLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		infoLayout.addView(sourceLabelView);

		sourceView = new TextView(getContext());
		sourceView.setTextColor(getResources().getColor(ColorRes.general__shared__c7));
		sourceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		sourceView.setGravity(Gravity.RIGHT);
		infoLayout.addView(sourceView);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Index 0 puts the info row above the inflated content, with margins of 28, 40, 28 and 25
		// dp.
		lp.setMargins(DisplayUtils.toPixels(getContext(), 28), DisplayUtils.toPixels(getContext(), 40),DisplayUtils.toPixels(getContext(), 28), DisplayUtils.toPixels(getContext(), 25));
		((LinearLayout) root).addView(infoLayout, 0, lp);
	}

	// Swaps the two halves of each author entry around the inner separator
	private String formatAuthors(String content) {
		// Only content containing the inner separator is rewritten: each piece with exactly two
		// inner parts becomes second part, first part, inner separator; other pieces pass
		// unchanged, each is followed by the outer separator, and the result is trimmed.
		content = content.trim();
		if (content.contains(Strings.altText(""))) {
			String[] authors = content.split(Strings.text(""));
			StringBuilder acontents = new StringBuilder();
			for (String author : authors) {
				String[] inner = author.split(Strings.altText(""));
				if (inner.length != 2) {
					acontents.append(author);
				} else {
					acontents.append(inner[1]).append(inner[0]).append(Strings.altText(""));
				}
				acontents.append(Strings.text(""));
			}
			content = acontents.toString().trim();
		}
		return content;
	}

	private String hintText(String channel){
		// One particular channel value selects the alternative QR hint; channel must be non-null
		// or equals throws.
		int hintId = channel.equals(Strings.text("")) ? StringRes.share_qrcode_sina_hint : StringRes.share_qrcode_hint ;
		return getResources().getString(hintId);
	}


	public void bindContent(final ShareType type, Object docData, final String[] contentArray) {

		boolean isCoverAndTitleVisible = false;
		String title = "";
		String authors = "";
		String sourceId = "";
		final String hint = hintText(channel);
		// Final step of the QR flow: encodes the link as a 55 dp code and shows it with the hint;
		// a null bitmap or any throwable hides both, so the card still renders.
		final ResultCallback callback = new ResultCallback() {

			public void handleResult(String url) {
				try {
					Bitmap qrCode = QrCodeEncoder.encode(url, DisplayUtils.toPixels(getContext(), 55));
					if (qrCode != null) {
						qrCodeView.setImageBitmap(qrCode);
						hintView.setText(hint);
					} else {
						qrCodeView.setVisibility(View.GONE);
						hintView.setVisibility(View.GONE);
					}
				} catch (Throwable e) {
					qrCodeView.setVisibility(View.GONE);
					hintView.setVisibility(View.GONE);
				}

			}

			@Override
			public void run(Object o) {
				handleResult((String) o);
			}
		};

		// Three document kinds supply cover, title, authors and a source id; any other object
		// leaves them empty, and the cover-and-title block is hidden below.
		if (docData instanceof BookItem) {
			BookItem bookItem = (BookItem) docData;
			coverDrawable.bindCover(bookItem, false);
			isCoverAndTitleVisible = true;
			title = bookItem.getTitle();
			authors = bookItem.getAuthor();
			if (bookItem.hasSourceId()) {
				sourceId = bookItem.getSourceId();
			}
		} else if (docData instanceof BookInfo) {
			BookInfo bookInfo = (BookInfo) docData;
			coverDrawable.bindBookItem(bookInfo);
			isCoverAndTitleVisible = true;
			title = bookInfo.getTitle();
			authors = bookInfo.getAuthorLine();
			sourceId = bookInfo.getSourceId();
		} else if (docData instanceof BookNote) {
			BookNote bookNote = (BookNote) docData;
			coverDrawable.bindBookInfo(bookNote);
			isCoverAndTitleVisible = true;
			title = bookNote.getTitle();
			authors = bookNote.getBookAuthor();
			if (bookNote.isDuokanBookNote()) {
				sourceId = bookNote.getBookUuid();
			}
		}
		if (isCoverAndTitleVisible) {
			coverView.setImageDrawable(coverDrawable);
			titleView.setText(title);
			String localAauthors = formatAuthors(authors);
			authorView.setText(localAauthors);
		} else {
			findViewById(IdRes.account__share_bitmap_factory_view__content).setVisibility(View.GONE);
		}

		// Elements are trimmed, so they must be non-null. Without a non-blank second text, the
		// first text gets the whole budget and the second view and its gap are hidden.
		if(contentArray != null && contentArray.length > 1 && !TextUtils.isEmpty(contentArray[1].trim())){
			if(!TextUtils.isEmpty(contentArray[0].trim())){
				// Split the available lines between both texts by their lengths
				int minCommentLine = (int) Math.min(Math.ceil(contentArray[0].length() / 17.0f), 5);
				int minContentLine = (int) Math.min(Math.ceil(contentArray[1].length() / 17.0f), 5);
				// Example: lengths 34 and 68 give minimums of 2 and 4 lines and a share of
				// round(34/102*27) = 9, so the first text gets min(27-4, max(9, 2)) = 9 lines and
				// the second 18. The second text always keeps at least its minimum of up to 5
				// lines.
				int contentPercent = Math.round((float)contentArray[0].length() / (contentArray[1].length() + contentArray[0].length()) * MaxNoteLines);
				int postLine = Math.max(contentPercent, minCommentLine);
				int preRemainLine = (int) Math.min(MaxNoteLines - minContentLine, postLine);

				pubTextView.setMaxLines(preRemainLine);
				contentView.setMaxLines(MaxNoteLines - preRemainLine);
			}
			contentView.setText(contentArray[1]);
		}else{
			pubTextView.setMaxLines(MaxNoteLines);
			contentView.setVisibility(View.GONE);
			findViewById(IdRes.account__share_bitmap_factory_view__pub_text_gap).setVisibility(View.GONE);
		}

		// With a source id the link comes through ReaderUtils callbacks: success formats the
		// result, adds a suffix for text, comment and note shares and passes it to the QR
		// callback, while failure hides the code and hint. loading is cleared only inside these
		// callbacks.
		if (!TextUtils.isEmpty(sourceId)) {
			ReaderUtils.runOrOpenSession(sourceId, "", new ResultCallback() {

				public void handleResult(String result) {
					String content = AppConfig.getInstance().format(new String[]{result});
					if(type == ShareType.TEXT ||  type == ShareType.COMMENT ||  type == ShareType.NOTE){
						content += Strings.text("");
					}
					callback.run(content);
					loading = false;
				}

				@Override
				public void run(Object o) {
					handleResult((String) o);
				}
			}, new Runnable() {

				@Override
				public void run() {
					qrCodeView.setVisibility(View.GONE);
					hintView.setVisibility(View.GONE);
					loading = false;
				}
			});
		} else {
			callback.run(AppConfig.getInstance().getDefaultContent());
			loading = false;
		}
	}

	/**
	 * Sets the source text, the first text and the source label, then binds the rest through
	 * bindContent. Bitmap and statistics shares return at once without binding anything.
	 */
	public void bindSource(ShareType type, Object source, String[] contentArray, String sourceStr) {
		if (type == ShareType.BITMAP || type == ShareType.STATISTICS) {
			return;
		}

		if (TextUtils.isEmpty(sourceStr)) {
			sourceView.setVisibility(View.GONE);
		} else {
			sourceView.setText(sourceStr);
		}

		if(contentArray != null && contentArray.length > 0){
			// A blank first text hides its view and gap and gives the second text the full budget;
			// bindContent then skips the split because that text is blank.
			if(!TextUtils.isEmpty(contentArray[0].trim())){
				pubTextView.setText(contentArray[0]);
			}else{
				contentView.setMaxLines(MaxNoteLines);
				pubTextView.setVisibility(View.GONE);
				findViewById(IdRes.account__share_bitmap_factory_view__pub_text_gap).setVisibility(View.GONE);
			}
		}

		String label = "";
		if(type == ShareType.BOOK){
			label = getResources().getString(StringRes.share_source_book);
		}else{
			// Book shares use the book label; otherwise a missing or blank first text selects the
			// comment label and a present one the note label.
			if(contentArray == null || contentArray.length == 0 || TextUtils.isEmpty(contentArray[0].trim())){
				label = getResources().getString(StringRes.share_source_comment);
			}else{
				label = getResources().getString(StringRes.share_source_note);
			}
		}
		sourceLabelView.setText(label);

		bindContent(type, source, contentArray);
	}

	/**
	 * Busy until the cover drawable reports its cover loaded and the QR step has cleared loading.
	 */
	public final boolean isBusy() {
		return !coverDrawable.isCoverLoaded() || loading;
	}

	/**
	 * A user-type account shows its detail nickname directly; any other account may fall back to a
	 * nickname derived from the account name.
	 */
	public void setAccount(Account2 account) {
		AccountBase params = account.getParams();
		if (params instanceof AccountUser) {
			AccountUser param = (AccountUser) params;
			nameView.setText(param.detail.userInfo.mNickName);
		} else {
			String nick = account.getParams().getNickName();
			// An empty nickname, or one equal to the account name, is replaced by the first
			// segment of the account name split on a separator; if the split yields no segments
			// the whole name is used, and an empty name gives an empty nickname.
			if (TextUtils.isEmpty(nick) || nick.equals(account.getAccountName())) {
				String accountName = account.getAccountName();
				if (!TextUtils.isEmpty(accountName)) {
					String[] emailSegs = accountName.split(Strings.text(""));
					if (emailSegs != null && emailSegs.length > 0) {
						nick = emailSegs[0];
					} else {
						nick = accountName;
					}
				} else {
					nick = "";
				}
			}

			nameView.setText(nick);
		}

	}
}
