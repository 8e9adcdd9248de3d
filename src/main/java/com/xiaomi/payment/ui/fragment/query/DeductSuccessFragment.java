/*
 * Shows the success page after a signing or a deduction, taking the title and subtitle from the
 * isDeduct and deductName arguments. It closes the hosting activity when the user taps the close
 * button or when a five-step countdown on that button ends. Arguments are read in handleArguments,
 * the view is built in doInflateView, and the countdown starts in doActivityCreated. Every close
 * path goes through mCloseButton.performClick, so the one click listener finishes the activity.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.component.AutoCountDownButton;
import com.xiaomi.payment.platform.R;

public class DeductSuccessFragment extends BaseFragment {
    private TextView mSuccessSubText;
    private String mDeductName;
    private boolean mIsDeduct;
    private AutoCountDownButton mCloseButton;

    AutoCountDownButton.CountDownListener mButtonCountListener = new AutoCountDownButton.CountDownListener() {

        @Override
        public void onCountDownEnd() {
            // Simulates a tap so the timed close takes the same path as a manual one.
            mCloseButton.performClick();
        }

        @Override
        public void onCountDownStart() {
            mCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, 5));
        }

        @Override
        public void onCountDownProgress(int seconds) {
            mCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, seconds));
        }

    };

    View.OnClickListener mCloseButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Skips finishing when the fragment has no activity, where getActivity returns null.
            if (DeductSuccessFragment.this.getActivity() != null) {
                DeductSuccessFragment.this.getActivity().finish();
            }
        }
    };

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_deduct_success, null);
        mSuccessSubText = (TextView) view.findViewById(R.id.text_result_success_sub);
        mCloseButton = (AutoCountDownButton) view.findViewById(R.id.button_close);
        // True selects the signing text and false, also the default when the argument is absent,
        // selects the deduction text; both insert mDeductName.
        if (mIsDeduct) {
            mSuccessSubText.setText(getResources().getString(R.string.mibi_signing_success_sub, mDeductName));
        } else {
            mSuccessSubText.setText(getResources().getString(R.string.mibi_deduct_success_sub, mDeductName));
        }
        mCloseButton.setOnClickListener(mCloseButtonListener);
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        if (mIsDeduct) {
            setTitle(R.string.mibi_signing_success_title);
        } else {
            setTitle(R.string.mibi_payment_success_title);
        }
        // The label is set to 5 before the tick starts so the button shows the full count at once,
        // matching setTickNum(5).
        mCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, 5));
        mCloseButton.setTickNum(5);
        mCloseButton.startTick();
        mCloseButton.setCountDownListener(mButtonCountListener);
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mDeductName = args.getString("deductName");
        mIsDeduct = args.getBoolean("isDeduct", false);
    }

    @Override
    public void doBackPressed() {
        super.doBackPressed();
        // Routes back presses through the close listener, so back also finishes the activity.
        mCloseButton.performClick();
    }
}
