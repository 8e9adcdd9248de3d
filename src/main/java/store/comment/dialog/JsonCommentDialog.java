/*
 * Shows a comment editor with an optional rating and title, checks the input on submit, and hands
 * the entered values to the caller as a JSON object. The constructor wires the header buttons and
 * a length-limiting watcher on the content field. It then fills the fields from the draft values
 * or hints and hides the title or rating rows when they are disabled. Submitting sets submitted
 * and runs onSubmit. dismiss runs onCancel only while submitted is still false, and buildJson
 * reads the flag, the score and both texts at the moment it is called.
 */
package store.comment.dialog;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.core.callback.ResultCallback;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ResizeLayout;
import app.reader.core.util.Strings;
import app.core.ui.scroll.AdEventSource;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.ToastUtil;
import app.main.res.R;

/**
 * 评论对话框
 *
 */

public class JsonCommentDialog extends AdEventSource {
	/**
	 * Receives buildJson() once every submit check passes.
	 */
	private final ResultCallback onSubmit;
	/**
	 * Receives buildJson() from dismiss while nothing has been submitted, so the header cancel
	 * button and any other dismissal both reach it.
	 */
	private final ResultCallback onCancel;
	private final ScoreBar ratingBar;
	private final EditText titleEdit;
	private final EditText contentEdit;
	private final TextView lengthReminder;

	/**
	 * Set to true once validation passes and never reset. It stops dismiss from calling onCancel
	 * and is written into the JSON.
	 */
	private boolean submitted = false;
	
	/**
	 * @param onSubmit 提交时返回评论内容
	 * @param onCancel 未提交就关闭时返回评论内容
	 */
	public JsonCommentDialog(Context context, final int draftRating, final String draftTitle, final String titleHint, final String draftContent,
			final String contentHint, final boolean hasTitle, final boolean hasRating, String headerTitle,
			String headerCancelButtonText, String headerSubmitButtonText, final int maxWordCount, 
			final String maxViolateHint, final boolean verifyContent, ResultCallback onSubmit, ResultCallback onCancel) {
		super(context);
		this.onSubmit = onSubmit;
		this.onCancel = onCancel;
		
		setContentView(R.layout.store_comment__publish_comment_view);
		setContentBackgroundColor(getContext().getResources()
				.getColor(R.color.general__shared__ffffff));

		//处理头
		TitleBar header = (TitleBar) findViewById(R.id.store_comment__publish_comment_view__header);
		// The submit checks run in order and the first one that fails shows a toast and stops: a
		// zero score while the rating row is shown, blank trimmed content when hasTitle is true,
		// then content longer than maxWordCount chars when the limit is positive.
		header.setup( headerTitle, headerSubmitButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hasRating && JsonCommentDialog.this.ratingBar.getScore() == 0) {
					ToastUtil.makeText(JsonCommentDialog.this.getActivity(), R.string.store_comment__publish_comment_view__rating_null,
							Toast.LENGTH_LONG)
							.show();
				} else if (hasTitle
						&& TextUtils.isEmpty(JsonCommentDialog.this.contentEdit.getEditableText().toString().trim())) {
					ToastUtil.makeText(JsonCommentDialog.this.getActivity(), R.string.store_comment__publish_comment_view__content_null,
							Toast.LENGTH_LONG)
							.show();
				} else if ((maxWordCount > 0) && (JsonCommentDialog.this.contentEdit.getEditableText().toString().length() > maxWordCount)) {
					ToastUtil.makeText(JsonCommentDialog.this.getActivity(), maxViolateHint,
							Toast.LENGTH_LONG).show();
				} else {
					// The keyboard is hidden and submitted is set before the callback, so the JSON
					// passed to onSubmit already carries submitted as true.
					hideKeyboard();
					submitted = true;
					// Scores above 3 record the current time through setAdvancedActionTime before
					// onSubmit runs.
					if (ratingBar.getScore() > 3) {
						ReaderEnv.get().setAdvancedActionTime(System.currentTimeMillis());
					}
					JsonCommentDialog.this.onSubmit.run(buildJson());
					// Without verifyContent the dialog stays open after a submit. Because
					// submitted is now true, a later dismiss skips onCancel.
					if (verifyContent) {
						dismiss();
					}
				}
			}
		}, headerCancelButtonText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// In HD mode the header gets color 0, which as an ARGB int is fully transparent.
		if (DkApp.get().forHd()) {
			header.setBackgroundColor(0);
		}

		this.ratingBar = ((ScoreBar) findViewById(R.id.store_comment__publish_comment_view__rating));

		this.titleEdit = ((EditText) findViewById(R.id.store_comment__publish_comment_view__title) );
		this.contentEdit = ((EditText)findViewById( R.id.store_comment__publish_comment_view__content ));
		this.lengthReminder = (TextView) findViewById(R.id.store_comment__publish_comment_view__length_reminder);

		// The limit is enforced after each edit rather than by blocking input, so pasted or draft
		// text is trimmed after it lands.
		this.contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (maxWordCount > 0) {
					final String contentText = contentEdit.getText().toString();
					try {
						// The length is counted from the encoded bytes as byte count / 4 - 1, so
						// 40 bytes count as 9. The remaining count shown is clamped at 0.
						byte[] utf8Bytes = contentText.getBytes(Strings.decode(""));
						int unicodeLength = utf8Bytes.length / 4 - 1;
						int left = maxWordCount - unicodeLength;
						left = Math.max(left, 0);
						String text = JsonCommentDialog.this.getContext().getString(
								R.string.store_comment__publish_comment_view__content_word_count_left);
						text = String.format(text, left);
						JsonCommentDialog.this.lengthReminder.setText(text);

						// Going over the limit means at least 4 * (maxWordCount + 2) bytes, so
						// copying maxWordCount * 4 + 4 bytes stays inside utf8Bytes. setText
						// re-enters this watcher with the shortened text, and the cursor is moved
						// to its end.
						if (unicodeLength > maxWordCount) {
							byte[] subString = new byte[maxWordCount * 4 + 4];
							System.arraycopy(utf8Bytes, 0, subString, 0, subString.length);
							String text1 = (String) new String(subString, Strings.decode(""));
							contentEdit.setText(text1);
							contentEdit.setSelection(text1.length());
						}
					} catch (Throwable throwable) {
						int left = maxWordCount - contentText.length();
						left = Math.max(left, 0);
						String text = JsonCommentDialog.this.getContext().getString(
								R.string.store_comment__publish_comment_view__content_word_count_left);
						text = String.format(text, left);
						JsonCommentDialog.this.lengthReminder.setText(text);

						if (contentText.length() > maxWordCount) {
							String text1 = (String) contentText.substring(0, maxWordCount);
							contentEdit.setText(text1);
							contentEdit.setSelection(maxWordCount);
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

		// A draft wins over the hint, and the hint is set only when the draft is empty. Because
		// the watcher is already attached, setting the draft runs the length check on it.
		if (!TextUtils.isEmpty(draftContent)) {
			this.contentEdit.setText(draftContent);
		} else if (!TextUtils.isEmpty(contentHint)) {
			this.contentEdit.setHint(contentHint);
		}
		// Without a positive limit the reminder keeps its layout visibility and text.
		if (maxWordCount > 0) {
			this.lengthReminder.setVisibility(View.VISIBLE);
			String text = JsonCommentDialog.this.getContext().getString(
					R.string.store_comment__publish_comment_view__content_word_count_left);
			text = String.format(text, maxWordCount);
			JsonCommentDialog.this.lengthReminder.setText(text);
		}

		// A hidden title row still keeps titleEdit, so buildJson reads its current text either
		// way.
		if (hasTitle) {
			if (!TextUtils.isEmpty(draftTitle)) {
				this.titleEdit.setText(draftTitle);
			} else if (!TextUtils.isEmpty(titleHint)) {
				this.titleEdit.setHint(titleHint);
			}
		} else {
			findViewById(R.id.store_comment__publish_comment_view__title_container).setVisibility(View.GONE);
		}
		
		// With the rating row hidden, the score stays at whatever ScoreBar holds, and the submit
		// score check is skipped.
		if (hasRating) {
			this.ratingBar.setScore(draftRating);
		} else {
			findViewById(R.id.store_comment__publish_comment_view__rating_container).setVisibility(View.GONE);
		}
		
		this.contentEdit.requestFocus();

		// Lets the content box resize when the soft keyboard opens, so the focused field stays
		// usable.
		ResizeLayout contentBox = (ResizeLayout) findViewById(R.id.store_comment__publish_comment_view__content_box);
		contentBox.setResizeLayoutForSoftInput(true);
	}

	/**
	 * Both fields are passed because either one may hold focus when the dialog submits or closes.
	 */
	private void hideKeyboard() {
		TimeFormatter.hideKeyboard(this.getContext(), this.titleEdit);
		TimeFormatter.hideKeyboard(this.getContext(), this.contentEdit);
	}

	/**
	 * The keys come from Strings.decode. A JSONException discards any partial object and returns
	 * an empty one.
	 */
	private JSONObject buildJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(Strings.decode(""), submitted);
			json.put(Strings.decode(""), (int)ratingBar.getScore());
			json.put(Strings.decode(""), titleEdit.getEditableText().toString());
			json.put(Strings.decode(""), contentEdit.getEditableText().toString());
		} catch (JSONException e) {
			json = new JSONObject();
		}
		return json;
	}

	@Override
	public void dismiss() {
		hideKeyboard();
		if (!submitted) {
			this.onCancel.run(buildJson());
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
