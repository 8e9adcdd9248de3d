/*
 * Shows a privacy prompt with clickable links and two buttons, leaving the background undimmed.
 * Open it with showWithListener, because both buttons and the back key call the stored listener
 * and then dismiss the dialog.
 */
package app.ui.welcome;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.reader.core.util.Strings;
import app.reader.res.AppResources;
import app.core.ui.scroll.AdEventSource;

public class PrivacyGuideDialog extends AdEventSource {

	private PrivacyChoiceListener listener;

	public PrivacyGuideDialog(Context context, CharSequence prompt) {
		super(context);
		setContentView(AppResources.LayoutIds.welcome__welcome_privacy_guide_view);
		// A dim amount of 0 leaves the screen behind the dialog at full brightness.
		setDimAmount(0f);

		TextView cta = (TextView) findViewById(AppResources.IdRes.welcome__welcome_prompt_text);
		View okButton = findViewById(AppResources.IdRes.welcome__welcome_privacy_agree);
		View noButton = findViewById(AppResources.IdRes.welcome__welcome_privacy_read_only);

		cta.setText(prompt);
		cta.setMovementMethod(LinkMovementMethod.getInstance());
		cta.setLinkTextColor(Color.parseColor(Strings.value("")));
		// The listener is called before dismiss, so it runs while the dialog is still showing.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onOk();
				dismiss();
			}
		});
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onNo();
				dismiss();
			}
		});
	}

	/**
	 * The listener must be set before any button or back press; otherwise those handlers
	 * dereference a null listener.
	 */
	public void showWithListener(PrivacyChoiceListener listener) {
		this.listener = listener;
		show();
	}

	/**
	 * Back is handled like the read-only button: onNo, then dismiss, returning true.
	 */
	@Override
	protected boolean onBack() {
		listener.onNo();
		dismiss();
		return true;
	}
}
