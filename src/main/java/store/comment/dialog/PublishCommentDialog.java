/*
 * Shows a comment editor with an optional rating and title and returns its contents to a single
 * CommentCallback as a CommentDraft. The constructor wires the header buttons, adds side padding
 * in landscape on notch devices, attaches a length-limiting watcher, and fills the fields from the
 * draft or hints. A successful submit calls onPublish and then dismiss. dismiss calls onPublish
 * again only while submitted is false, so each close reports one result, and the anonymous field
 * of the draft tells the two cases apart.
 */
package store.comment.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import framework.page.FeatureHost;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ResizeLayout;
import app.reader.core.util.Strings;
import app.main.reader.common.callback.comment.CommentCallback;
import app.reader.core.ui.ReaderFeature;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.ToastUtil;
import app.main.res.R;

/**
 * 评论对话框
 *
 */

public class PublishCommentDialog extends AdEventSource {
	/**
	 * Receives a CommentDraft both after a successful submit and when the dialog closes without
	 * one.
	 */
	private final CommentCallback listener;
	private final ScoreBar ratingBar;
	private final EditText titleEdit;
	private final EditText contentEdit;
	private final TextView lengthReminder;

	/**
	 * Becomes true only after the submit checks pass. buildResult copies it into the draft's
	 * anonymous field, and dismiss uses it to avoid a second onPublish.
	 */
	private boolean submitted = false;
	/**
	 * @param listener 返回draft参数
	 */
	public PublishCommentDialog(Context context, final int score, final String draftTitle, final String titleHint, final String draftContent,
			final String contentHint, final boolean hasTitle, final boolean hasRating, String headerTitle,
			String headerCancelButtonText, String headerSubmitButtonText, final int maxLength, final String maxViolateHint, CommentCallback listener) {
		super(context);
		this.listener = listener;
		setContentView(R.layout.store_comment__publish_comment_view);
		setContentBackgroundColor(getContext().getResources()
				.getColor(R.color.general__shared__ffffff));

		//处理头
		TitleBar header = (TitleBar) findViewById(R.id.store_comment__publish_comment_view__header);
		// The checks run in order and the first failure shows a toast and keeps the dialog open: a
		// zero score with the rating shown, blank trimmed content when hasTitle is true, or more
		// than maxLength chars when the limit is positive.
		header.setup( headerTitle, headerSubmitButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRating && PublishCommentDialog.this.ratingBar.getScore() == 0) {
					ToastUtil.makeText(PublishCommentDialog.this.getActivity(), R.string.store_comment__publish_comment_view__rating_null,
							Toast.LENGTH_LONG)
							.show();
				} else if (hasTitle
						&& TextUtils.isEmpty(PublishCommentDialog.this.contentEdit.getEditableText().toString().trim())) {
					ToastUtil.makeText(PublishCommentDialog.this.getActivity(), R.string.store_comment__publish_comment_view__content_null,
							Toast.LENGTH_LONG)
							.show();
				} else if ((maxLength > 0) && (PublishCommentDialog.this.contentEdit.getEditableText().toString().length() > maxLength)) {
					ToastUtil.makeText(PublishCommentDialog.this.getActivity(), maxViolateHint,
							Toast.LENGTH_LONG).show();
				} else {
					hideKeyboard();
					submitted = true;
					// Scores above 3 record the current time through setAdvancedActionTime before
					// the listener is called.
					if (PublishCommentDialog.this.ratingBar.getScore() > 3) {
						ReaderEnv.get().setAdvancedActionTime(System.currentTimeMillis());
					}
					// Here the draft has anonymous true. The dismiss that follows skips onPublish
					// because submitted is already set.
					PublishCommentDialog.this.listener.onPublish(buildResult());
					dismiss();
				}
			}
		}, headerCancelButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// In HD mode the header color 0 makes its background transparent.
		if (DkApp.get().forHd()) {
			header.setBackgroundColor(0);
		}

		this.ratingBar = ((ScoreBar) findViewById(R.id.store_comment__publish_comment_view__rating));

		this.titleEdit = ((EditText) findViewById(R.id.store_comment__publish_comment_view__title) );
		this.contentEdit = ((EditText)findViewById( R.id.store_comment__publish_comment_view__content ));
		this.lengthReminder = (TextView) findViewById(R.id.store_comment__publish_comment_view__length_reminder);

		final View theContentView = getContentView();
		int currentOrientation = this.getContext().getResources().getConfiguration().orientation;
		int paddingHorizontal = 0;
		ReaderFeature readerFeature = FeatureHost.from(this.getContext()).queryFeature(ReaderFeature.class);
		// Only landscape on a notch device gets padding: the reader theme's page header top
		// padding plus 10dp on both sides. Padding stays 0 when no ReaderFeature is found or in
		// portrait.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && ReaderEnv.get().isNotchDevice()) {
			paddingHorizontal = readerFeature == null ? 0
					: readerFeature.getTheme().getPageHeaderPaddingTop() + DisplayUtils.dpToPx(getContext(), 10);
		}
		theContentView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
		
		// Length is enforced after every edit, including text set from a draft, by measuring and
		// trimming the field's current text.
		this.contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (maxLength > 0) {
					final String contentText = PublishCommentDialog.this.contentEdit.getText().toString();
					try {
						// Counted length is encoded byte count / 4 - 1, so 48 bytes count as 11.
						// The remaining count shown never drops below 0.
						byte[] utf8Bytes = contentText.getBytes(Strings.decode(""));
						int unicodeLength = utf8Bytes.length / 4 - 1;
						int left = maxLength - unicodeLength;
						left = Math.max(left, 0);
						String text = PublishCommentDialog.this.getContext().getString(
								R.string.store_comment__publish_comment_view__content_word_count_left);
						text = String.format(text, left);
						PublishCommentDialog.this.lengthReminder.setText(text);

						// Over the limit means at least 4 * (maxLength + 2) bytes, so the copy of
						// maxLength * 4 + 4 bytes stays in range. setText re-enters this watcher
						// with the trimmed text.
						if (unicodeLength > maxLength) {
							byte[] subString = new byte[maxLength * 4 + 4];
							System.arraycopy(utf8Bytes, 0, subString, 0, subString.length);
							String text1 = (String) new String(subString, Strings.decode(""));
							PublishCommentDialog.this.contentEdit.setText(text1);
							PublishCommentDialog.this.contentEdit.setSelection(text1.length());
						}
					} catch (Throwable throwable) {
						int left = maxLength - contentText.length();
						left = Math.max(left, 0);
						String text = PublishCommentDialog.this.getContext().getString(
								R.string.store_comment__publish_comment_view__content_word_count_left);
						text = String.format(text, left);
						PublishCommentDialog.this.lengthReminder.setText(text);

						if (contentText.length() > maxLength) {
							String text1 = (String) contentText.substring(0, maxLength);
							PublishCommentDialog.this.contentEdit.setText(text1);
							PublishCommentDialog.this.contentEdit.setSelection(maxLength);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		// A non-empty draft is shown, otherwise the hint is used. The watcher is attached first,
		// so the draft passes the length check.
		if (!TextUtils.isEmpty(draftContent)) {
			this.contentEdit.setText(draftContent);
		} else if (!TextUtils.isEmpty(contentHint)) {
			this.contentEdit.setHint(contentHint);
		}
		if (maxLength > 0) {
			this.lengthReminder.setVisibility(View.VISIBLE);
			String text = PublishCommentDialog.this.getContext().getString(
					R.string.store_comment__publish_comment_view__content_word_count_left);
			text = String.format(text, maxLength);
			PublishCommentDialog.this.lengthReminder.setText(text);
		}

		// With the title row hidden, titleEdit still exists and buildResult copies its text.
		if (hasTitle) {
			if (!TextUtils.isEmpty(draftTitle)) {
				this.titleEdit.setText(draftTitle);
			} else if (!TextUtils.isEmpty(titleHint)) {
				this.titleEdit.setHint(titleHint);
			}
		} else {
			findViewById(R.id.store_comment__publish_comment_view__title_container).setVisibility(View.GONE);
		}
		
		// With the rating row hidden, the submit score check is skipped and buildResult still
		// reads the ScoreBar.
		if (hasRating) {
			this.ratingBar.setScore(score);
		} else {
			findViewById(R.id.store_comment__publish_comment_view__rating_container).setVisibility(View.GONE);
		}
		
		this.contentEdit.requestFocus();

		// Lets the content box resize around the soft keyboard.
		ResizeLayout contentBox = (ResizeLayout) findViewById(R.id.store_comment__publish_comment_view__content_box);
		contentBox.setResizeLayoutForSoftInput(true);
	}

	/**
	 * Both edit fields are passed because either may hold focus.
	 */
	private void hideKeyboard() {
		TimeFormatter.hideKeyboard(this.getContext(), this.titleEdit);
		TimeFormatter.hideKeyboard(this.getContext(), this.contentEdit);
	}

	/**
	 * Every field is read at call time, so a close without submit carries whatever the user has
	 * typed so far.
	 */
	private CommentDraft buildResult() {
		CommentDraft comment = new CommentDraft();
		comment.score = (int)this.ratingBar.getScore();
		comment.title = this.titleEdit.getEditableText().toString();
		comment.content = this.contentEdit.getEditableText().toString();
		comment.anonymous = submitted;
		return comment;
	}

	@Override
	public void dismiss() {
		hideKeyboard();
		if (!submitted) {
			this.listener.onPublish(buildResult());
		}
		super.dismiss();
	}

	@Override
	protected void initHdContent(FrameLayout container, FrameLayout.LayoutParams params) {
		final DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int size = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
		size -= DisplayUtils.dpToPx(getActivity(), 30);
		params.width = size * 4 / 5;
		params.height = size;
		params.gravity = Gravity.CENTER;
	}
}
