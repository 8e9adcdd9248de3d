/*
 * Shows the final payment page for a successful payment (status 1) or an uncertain result (status
 * 3). It closes with finish("FLAG_APY", false) from the corner button, the auto-close button,
 * back, or an expiring countdown. handleArguments reads the status, banner and entry data and sets
 * the caller's result at once, and handleMemoryStorage reads the paid and recharged amounts under
 * the process id. doInflateView inflates only the stub that matches the status, and
 * doActivityCreated then fills it. Any other status inflates neither stub and fills nothing.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.component.AutoCountDownButton;
import com.norlatix.common.data.Image;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.entry.EntryManager;
import com.xiaomi.payment.platform.R;

public class PayResultFragment extends BaseFragment {

    private TextView mDetailTextView;

    private ViewStub mSuccessStub;

    private ViewStub mUncertainStub;

    /**
     * success status view holder
     */

    private TextView mSuccessPromptText;

    // arguments
    private String mProcessId;

    /**
     * Defaults to -1 when the argument is missing, which matches neither handled status.
     */
    private int mStatus;

    private EntryData mEntryData;

    private String mImageUrl;

    // memory data
    private long mPayMibi;
    /**
     * Both amounts default to 0 when storage holds no value for the process.
     */
    private long mRechargeMibi;

    private ImageView mBannerImageView;

    private AutoCountDownButton mAutoCloseButton;

    private ImageView mCornerCloseButton;

    private View.OnClickListener mOnBannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gotoEntryPage();
        }
    };

    private View.OnClickListener mOnCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish("FLAG_APY", false);
        }
    };

    private AutoCountDownButton.CountDownListener mButtonCountListener = new AutoCountDownButton.CountDownListener() {

        @Override
        public void onCountDownEnd() {
            finish("FLAG_APY", false);
        }

        @Override
        public void onCountDownStart() {
            mAutoCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, "5"));
        }

        @Override
        public void onCountDownProgress(int seconds) {
            mAutoCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, seconds + ""));
        }

    };

    private void gotoEntryPage() {
        // A banner tap does nothing when no entry data was passed.
        if (mEntryData != null) {
            EntryManager.getInstance().enter(this, mEntryData, null, -1);
        }
    }

    private void loadBannerImage() {
        // Requests a thumbnail bounded by the banner view's measured width and height, then loads
        // mImageUrl into that view.
        Image.ThumbnailFormat image = Image.ThumbnailFormat.getMaxWidthHeightThumnail(
                mBannerImageView.getMeasuredWidth(),
                mBannerImageView.getMeasuredHeight(),
                1);
        Image.get(getActivity()).load(mImageUrl, image).into(mBannerImageView);
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);

        mProcessId = arguments.getString("processId");
        mStatus = arguments.getInt("status", -1);
        mImageUrl = arguments.getString("bannerPicUrl");
        mEntryData = (EntryData) arguments.getSerializable("paySuccessBannerData");


        // 将data传回调用方的结果（resultdata）
        makeResult(arguments);
    }

    @Override
    protected void handleMemoryStorage(MemoryStorage storage) {

        // Reads values under mProcessId, which only handleArguments sets.
        mPayMibi = storage.getLong(mProcessId, "price", 0);
        mRechargeMibi = storage.getLong(mProcessId, "rechargeValue", 0);
    }

    /**
     * Puts only the result string into a new bundle with resultCode, which defaults to 0 when
     * absent, so the caller has a result whichever way the page closes.
     */
    private void makeResult(Bundle data) {
        String result = data.getString("result");
        int resultCode = data.getInt("resultCode");
        Bundle resultData = new Bundle();
        resultData.putString("result", result);
        setResult(resultCode, resultData);
    }

    private void showSuccessStatus() {
        // The recharge summary is used only when a nonzero recharge exceeds the price. For
        // example, recharge 1000 and price 600 show both amounts, while recharge 0, or recharge
        // 500 with price 600, fall back to the price-only summary.
        if (mRechargeMibi != 0 && mRechargeMibi > mPayMibi) {
            mSuccessPromptText.setText(getString(R.string.mibi_pay_success_with_recharge_summary,
                    Utils.getSimplePrice(mRechargeMibi), Utils.getSimplePrice(mPayMibi)));
        } else {
            mSuccessPromptText.setText(getResources().getString(R.string.mibi_pay_success_summary,
                    Utils.getSimplePrice(mPayMibi)));
        }

        // With a banner URL, the banner replaces the auto-close button and no countdown runs;
        // without one, the button counts down 5 steps and onCountDownEnd closes the page.
        if (!TextUtils.isEmpty(mImageUrl)) {
            loadBannerImage();
            mAutoCloseButton.setVisibility(View.GONE);
            mBannerImageView.setVisibility(View.VISIBLE);
        } else {
            mAutoCloseButton.setVisibility(View.VISIBLE);
            mBannerImageView.setVisibility(View.GONE);
            mAutoCloseButton.setText(mActivity.getString(R.string.mibi_button_count_down_finish, "5"));
            mAutoCloseButton.setTickNum(5);
            mAutoCloseButton.startTick();
            mAutoCloseButton.setCountDownListener(mButtonCountListener);
        }
    }

    private void showUncertainStatus() {
        String serviceNum = getString(R.string.mibi_error_frozen_service_num);
        // The detail text embeds the service number string from resources.
        mDetailTextView.setText(getResources().getString(R.string.mibi_order_pay_uncertain_detail, serviceNum));
        mAutoCloseButton.setVisibility(View.VISIBLE);
        mBannerImageView.setVisibility(View.GONE);
        mAutoCloseButton.setText(mActivity.getString(R.string.mibi_order_pay_uncertain_button));
        // Here the button shows a fixed label and starts no countdown, so only a tap closes the
        // page.
        mAutoCloseButton.setOnClickListener(mOnCloseClickListener);
    }

    @Override
    public View doInflateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.mibi_pay_result, null);

        mSuccessStub = (ViewStub) contentView.findViewById(R.id.stub_success);
        mUncertainStub = (ViewStub) contentView.findViewById(R.id.stub_uncertain);

        // 1: 成功, 3: 结果不确定
        if (mStatus == 1) {
            View view = mSuccessStub.inflate();
            mSuccessPromptText = (TextView) view.findViewById(R.id.text_result_success);
        } else if (mStatus == 3) {
            View view = mUncertainStub.inflate();
            mDetailTextView = (TextView) view.findViewById(R.id.mibi_result_uncertain_detail);
        }
        // These lookups run after any stub is inflated, so views that the inflated stub adds can
        // also be found through contentView.
        mBannerImageView = (ImageView) contentView.findViewById(R.id.mibi_payment_success_banner_view);
        mBannerImageView.setOnClickListener(mOnBannerClickListener);

        // 关闭按钮
        mCornerCloseButton = (ImageView) contentView.findViewById(R.id.corner_button_close);
        mCornerCloseButton.setOnClickListener(mOnCloseClickListener);
        // 自动关闭按钮
        mAutoCloseButton = (AutoCountDownButton) contentView.findViewById(R.id.auto_button_close);
        // On the success path, the same listener lets a tap close the page before the countdown
        // ends.
        mAutoCloseButton.setOnClickListener(mOnCloseClickListener);

        return contentView;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setShowActionBar(false);
        // status refresh
        if (mStatus == 1) {
            showSuccessStatus();
        } else if (mStatus == 3) {
            showUncertainStatus();
        }
    }

    @Override
    public void doBackPressed() {
        finish("FLAG_APY", false);
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        // Stops the auto-close countdown on destroy so that it cannot still reach onCountDownEnd
        // and call finish.
        mAutoCloseButton.stopTick();
    }
}
