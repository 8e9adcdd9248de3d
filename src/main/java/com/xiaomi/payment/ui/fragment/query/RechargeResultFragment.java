/*
 * Shows the final outcome of a recharge from the arguments it receives: status 1 shows success,
 * status 2 shows failure, and any other value leaves the layout untouched. handleArguments copies
 * the arguments into fields, and doActivityCreated picks the success or failure routine from
 * mStatus. Each routine sets a result code with a bundle (1000 for success, 1001 for failure) and
 * fills the icon, title, summary, error and promotion hint. Success also shows an optional banner
 * and sends an analytics event when memory storage holds a non-empty "miref". The promotion text
 * and banner open their EntryData through EntryManager, and the back button and back press both
 * finish with "FLAG_RECHARGE".
 */
package com.xiaomi.payment.ui.fragment.query;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlatix.common.data.Image;
import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.entry.EntryManager;
import com.xiaomi.payment.platform.R;

import java.util.HashMap;
import java.util.Map;

public class RechargeResultFragment extends BaseProcessFragment {
    /**
     * Read from "status" with a default of -1. A missing key matches neither branch in
     * doActivityCreated, so no result is set.
     */
    private int mStatus;
    private int mErrorCode;
    private String mErrorDes;

    /**
     * Both default to -1. A negative balance hides the summary and is left out of the success
     * result bundle.
     */
    private long mRechargeNumber;
    private long mBalance;
    private String mPromotionHint;
    private EntryData mHintEntryData;
    private boolean mHasBanner;
    /**
     * Read only when "hasBanner" is true, otherwise left null. The banner's click handler
     * tolerates a null entry.
     */
    private EntryData mBannerEntyData;
    private String mBannerPicUrl;

    private ImageView mBannerView;
    private ImageView mIconView;
    private TextView mTitleText;
    private TextView mSummaryText;
    private TextView mErrorText;
    private TextView mPromotionText;
    private Button mBackButton;

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);

        setBackButtonText(R.string.mibi_btn_finish);
        // Clicking the button delegates to onBackPressed.
        mBackButton.setOnClickListener(mBackClickListener);

        // 1 = success, 2 = failure
        if (mStatus == 1) {
            showSuccessStatus(mRechargeNumber, mBalance, mPromotionHint, mHintEntryData);
        } else if (mStatus == 2) {
            showFailStatus(mErrorCode, mErrorDes, mPromotionHint, mHintEntryData);
        }
    }

    @Override
    public void doBackPressed() {
        finish("FLAG_RECHARGE", false);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_result, container, false);
        mBannerView = (ImageView) view.findViewById(R.id.banner);
        mIconView = (ImageView) view.findViewById(R.id.icon);
        mTitleText = (TextView) view.findViewById(R.id.title);
        mSummaryText = (TextView) view.findViewById(R.id.summary);
        mErrorText = (TextView) view.findViewById(R.id.error);
        mPromotionText = (TextView) view.findViewById(R.id.promotions);
        mBackButton = (Button) view.findViewById(R.id.button_back);

        return view;
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);
        mStatus = arguments.getInt("status", -1);
        mRechargeNumber = arguments.getLong("payment_recharge_fee", -1L);
        mBalance = arguments.getLong("balance", -1L);
        mPromotionHint = arguments.getString("resultActivity");
        mHintEntryData = (EntryData) arguments.getSerializable("payment_result_activity_link_entry");
        mHasBanner = arguments.getBoolean("hasBanner");
        if (mHasBanner) {
            mBannerPicUrl = arguments.getString("bannerPicUrl");
            mBannerEntyData = (EntryData) arguments.getSerializable("bannerEntry");
        }
        // Defaults to 1 when the arguments carry no error code.
        mErrorCode = arguments.getInt("payment_error", 1);
        mErrorDes = arguments.getString("payment_error_des");
    }

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }

    };

    /**
     * Does nothing for a null entry. Otherwise it opens the entry with an empty params bundle and
     * request code -1.
     */
    private void gotoDiscounts(EntryData entry) {
        if (entry != null) {
            Bundle params = new Bundle();
            EntryManager.getInstance().enter(RechargeResultFragment.this, entry, params, -1);
        }
    }

    private void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            mErrorText.setVisibility(View.GONE);
        } else {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(error);
        }
    }

    /**
     * Empty text hides the view even if an entry exists. The underline and click handler are added
     * only when there is both text and an entry.
     */
    private void setPromotionHint(String promotionHint, final EntryData hintEntryData) {
        if (TextUtils.isEmpty(promotionHint)) {
            mPromotionText.setVisibility(View.GONE);
        } else {
            mPromotionText.setVisibility(View.VISIBLE);
            mPromotionText.setText(promotionHint);

            if (hintEntryData != null) {
                mPromotionText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                mPromotionText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoDiscounts(hintEntryData);
                    }

                });
            }
        }
    }

    /**
     * The view becomes visible only when hasBanner is true and the URL is non-empty. With
     * hasBanner true but an empty URL, the view keeps its layout visibility and still gets the
     * click handler.
     */
    private void showBanner() {
        if (!mHasBanner) {
            mBannerView.setVisibility(View.GONE);
            return;
        }

        int maxBannerWidth = getResources().getDimensionPixelSize(R.dimen.mibi_recharge_result_banner_width);
        // Limits the loaded thumbnail to the banner width dimension. The default drawable shows
        // until the image arrives.
        Image.ThumbnailFormat format = Image.ThumbnailFormat.getMaxWidthThumnail(maxBannerWidth, 1);
        Drawable defaultDrawable = getResources().getDrawable(R.drawable.mibi_banner_default);

        if (!TextUtils.isEmpty(mBannerPicUrl)) {
            Image.get(getActivity()).load(mBannerPicUrl, format).placeHolder(defaultDrawable).into(mBannerView);
            mBannerView.setVisibility(View.VISIBLE);
        }

        mBannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoDiscounts(mBannerEntyData);
            }

        });
    }

    private void showFailStatus(int error, String errorDes, String promotionHint, EntryData hintEntryData) {
        mIconView.setImageResource(R.drawable.mibi_ic_error);

        mTitleText.setText(R.string.mibi_progress_error_recharge_title);
        mSummaryText.setText(R.string.mibi_progress_error_recharge_summary);

        setError(errorDes);
        setPromotionHint(promotionHint, hintEntryData);

        // Returns the error code and description to the caller with result code 1001.
        Bundle bundle = new Bundle();
        bundle.putInt("payment_error", error);
        bundle.putString("payment_error_des", errorDes);
        setResult(1001, bundle);
    }

    private void showSuccessStatus(long rechargeNumber, long balance, String promotionHint, EntryData hintEntryData) {
        Bundle bundle = new Bundle();
        // For example, the default balance of -1 is omitted, so the caller receives result 1000
        // with an empty bundle.
        if (balance >= 0) {
            bundle.putLong("balance", balance);
        }
        setResult(1000, bundle);

        mIconView.setImageResource(R.drawable.mibi_ic_success);
        if (balance >= 0) {
            String rechargeString = Utils.getSimplePrice(rechargeNumber);
            mTitleText.setText(getString(R.string.mibi_progress_success_recharge_title, rechargeString));

            String balanceString = Utils.getSimplePrice(balance);
            mSummaryText.setText(getString(R.string.mibi_progress_success_recharge_summary, balanceString));
        } else {
            String rechargeString = Utils.getSimplePrice(rechargeNumber);
            mTitleText.setText(getString(R.string.mibi_progress_success_recharge_title, rechargeString));

            mSummaryText.setVisibility(View.GONE);
        }
        setError(null);
        setPromotionHint(promotionHint, hintEntryData);

        showBanner();

        // The event is sent only when memory storage holds a non-empty "miref", and is tagged with
        // stage "recharge_success".
        String miref = mSession.getMemoryStorage().getString("miref");
        if (!TextUtils.isEmpty(miref)) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("miref", miref);
            data.put("stage", "recharge_success");
            MistatisticUtils.sendAnalyticsData("from_third_party",
                    "recharge_from_third_party", data);
        }
    }

}
