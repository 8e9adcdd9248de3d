/*
 * Shows a first-use notice whose only control is a button that stays disabled during a
 * three-second countdown. The countdown listener shows the remaining seconds on the button, then
 * restores its final text and color and enables it. Tapping the button stores false under
 * "promptFragment", so needShowPrompt returns false afterwards, then returns RESULT_OK and
 * finishes. Back navigation and the action bar are turned off for this screen.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.component.AutoCountDownButton;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;

public class PromptFragment extends BaseFragment {

    private AutoCountDownButton mAutoCountDownButton;

	private AutoCountDownButton.CountDownListener mButtonCountListener = new AutoCountDownButton.CountDownListener() {

		@Override
		public void onCountDownEnd() {
			String text = getString(R.string.mibi_prompt_info_button_text);
			mAutoCountDownButton.setText(text);
			mAutoCountDownButton.setTextColor(getResources().getColor(
					R.color.mibi_text_color_prompt_button));
			mAutoCountDownButton.setEnabled(true);
		}

		@Override
		public void onCountDownProgress(int second) {
			mAutoCountDownButton.setText(getString(
					R.string.mibi_prompt_info_button_hint, second));
		}

		@Override
		public void onCountDownStart() {
			mAutoCountDownButton
					.setText(getString(R.string.mibi_prompt_info_button_hint,
							3));
		}
	};

    @Override
    public void doActivityCreated(Bundle savedInstState) {
        super.doActivityCreated(savedInstState);
        setCanBack(false);
        setShowActionBar(false);
        // The starting text is set directly because the listener is attached only after startTick
        // is called. The value 3 must match the tick count on the next line.
        mAutoCountDownButton.setText(getString(
				R.string.mibi_prompt_info_button_hint,
				3));
		mAutoCountDownButton.setTickNum(3);
		mAutoCountDownButton.setEnabled(false);
		mAutoCountDownButton.startTick();
		mAutoCountDownButton.setCountDownListener(mButtonCountListener);
    }

    @Override
    public void doDetach() {
    	// Clears the listener so countdown callbacks stop updating the button once the fragment is
    	// detached.
    	mAutoCountDownButton.setCountDownListener(null);
    	super.doDetach();
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utils.setBooleanPref(mActivity, "promptFragment", false);
			setResult(Activity.RESULT_OK);
		    finish();
		}
	};

	/**
	 * Returns true until the prompt button has been tapped once, since the preference defaults to
	 * true.
	 */
	public static boolean needShowPrompt(Context context) {
		return Utils.getBooleanPref(context,
				"promptFragment", true);
	}

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        View view = (View)inflater.inflate(R.layout.mibi_prompt, null);
        TextView promptText = (TextView) view.findViewById(R.id.promt_message);
        promptText.setText(Html.fromHtml(getResources().getString(R.string.mibi_prompt_info_for_first_use)));
        mAutoCountDownButton = (AutoCountDownButton) view.findViewById(R.id.button_count);
        mAutoCountDownButton.setOnClickListener(mClickListener);
        return view;
    }
}
