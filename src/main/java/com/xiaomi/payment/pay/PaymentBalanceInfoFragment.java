/*
 * Lets the user pick which of their Mibi gift card, partner gift card and Mibi balance count
 * toward an order, plus at most one threshold discount gift card. handleArguments copies the
 * caller's amounts and initial choices into fields, doInflateView looks up the views, and
 * doActivityCreated joins the two: it sets the check boxes, hides or locks rows and builds the
 * discount card rows from a ViewStub. The confirm button, the back arrow and the system back key
 * all go through setUserSettingResult, so the caller gets the same RESULT_OK bundle whichever way
 * the page is left.
 */
package com.xiaomi.payment.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxCheckPaymentTask;

import java.util.ArrayList;

/**
 * 显示使用余额支付的页面。该页面允许用户选择使用多少米币支付
 */
public class PaymentBalanceInfoFragment extends BaseProcessFragment {
    /**
     * One row per discount gift card, in list order, so a row's position is the index written to
     * mDiscountGiftcardIndex; filled only by DiscountGiftCardBuilder.build and read by
     * chooseDiscountGiftcard.
     */
    private TableRow[] mDiscountGiftcardItemLayouts;
    /**
     * Inflated only when discount cards exist; a ViewStub can be inflated just once.
     */
    private ViewStub mDiscountViewStub;

    // 使用米币券（有折扣门槛的）的下标
    private int mDiscountGiftcardIndex;

    /**
     * Amounts are longs passed to Utils.getSimplePrice for display and compared directly against
     * mOrderPrice.
     */
    private long mMibiGiftcardValue;
    private long mPartnerGiftcardValue;
    private long mBalanceValue;
    private long mOrderPrice;
    private String mPartnerGiftcardName;
    private ArrayList<RxCheckPaymentTask.Result.DiscountGiftCard> mDiscountGiftCards;
    /**
     * When true, every discount card check box is disabled, so the preset index cannot be changed.
     */
    private boolean mUseConsumedDiscountGiftCard;

    /**
     * Initial check states from the arguments; the returned result reads the check boxes instead,
     * so these only seed the UI.
     */
    private boolean mChooseBalance;
    private boolean mChooseMibiGiftcard;
    private boolean mChoosePartnerGiftcard;

    private CheckBox mMibiGiftcardCheckBox;
    private CheckBox mPartnerGiftcardCheckBox;
    private CheckBox mBalanceCheckBox;

    private TextView mTitleText;
    private TextView mMibiGiftcardLabelText;
    private TextView mMibiGiftcardValueText;
    private TextView mPartnerGiftcardLabelText;
    private TextView mPartnerGiftcardValueText;
    private TextView mBalanceValueText;

    private View mMibiGiftcardView;
    private View mPartnerGiftcardView;
    private ImageView mBackArrow;
    private Button mButtonConfirm;
    private View.OnClickListener mConfirmButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUserSettingResult();
            finish();
        }
    };

    private View.OnClickListener mBackArrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setUserSettingResult();
            finish();
        }
    };

    /**
     * Reports the live check box states rather than the seeded fields, plus the discount index,
     * which is -1 when no discount card is chosen.
     */
    private void setUserSettingResult() {
        Bundle result = new Bundle();
        result.putBoolean("chooseGiftcard", mMibiGiftcardCheckBox.isChecked());
        result.putBoolean("choosePartnerGiftcard", mPartnerGiftcardCheckBox.isChecked());
        result.putBoolean("chooseBalance", mBalanceCheckBox.isChecked());
        result.putInt("discountGiftcardIndex", mDiscountGiftcardIndex);
        setResult(Activity.RESULT_OK, result);
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);

        // The sum of every funding source, used to decide whether the user may change the
        // selection at all.
        long totalUseValue = mMibiGiftcardValue + mPartnerGiftcardValue
                + mBalanceValue;

        mMibiGiftcardCheckBox.setChecked(mChooseMibiGiftcard);
        mPartnerGiftcardCheckBox.setChecked(mChoosePartnerGiftcard);
        mBalanceCheckBox.setChecked(mChooseBalance);

        // 如果使用余额、米币券、合作方代金券已经足以支付，不允许用户选择
        if (mOrderPrice <= totalUseValue) {
            mMibiGiftcardCheckBox.setEnabled(false);
            mPartnerGiftcardCheckBox.setEnabled(false);
            mBalanceCheckBox.setEnabled(false);
        }

        // A zero amount hides its whole row, so the user never sees an option worth nothing.
        if (mPartnerGiftcardValue == 0) {
            mPartnerGiftcardView.setVisibility(View.GONE);
        } else {
            mPartnerGiftcardView.setVisibility(View.VISIBLE);
            mPartnerGiftcardLabelText.setText(R.string.mibi_giftcard_payment);
            mPartnerGiftcardValueText.setText(Utils.getSimplePrice(mPartnerGiftcardValue));
        }

        if (mMibiGiftcardValue == 0) {
            mMibiGiftcardView.setVisibility(View.GONE);
        } else {
            mMibiGiftcardView.setVisibility(View.VISIBLE);
            mMibiGiftcardLabelText.setText(R.string.mibi_giftcard_payment);
            mMibiGiftcardValueText.setText(Utils.getSimplePrice(mMibiGiftcardValue));
        }

        // This overwrites the plain labels set above. The partner card gets a label that includes
        // mPartnerGiftcardName; the Mibi card gets its longer label only when there is no partner
        // card, so with both present the Mibi label stays plain.
        if (mPartnerGiftcardValue > 0) {
            mPartnerGiftcardLabelText.setText(getString(
                    R.string.mibi_partner_giftcard_payment_with_append, mPartnerGiftcardName));
        } else if (mMibiGiftcardValue > 0) {
            mMibiGiftcardLabelText.setText(R.string.mibi_giftcard_payment_with_append);
        }

        // 如果米币数量为0，不允许用户选择
        if (mBalanceValue == 0) {
            mBalanceCheckBox.setEnabled(false);
        }
        mBalanceValueText.setText(Utils.getSimplePrice(mBalanceValue));

        // The stub is inflated only when the list is non-empty, so mDiscountGiftcardItemLayouts
        // stays null otherwise.
        if (mDiscountGiftCards != null && mDiscountGiftCards.size() > 0) {
            View inflatedView = mDiscountViewStub.inflate();
            TableLayout rootView = (TableLayout) inflatedView.findViewById(R.id.table_layout);
            DiscountGiftCardBuilder builder = new DiscountGiftCardBuilder(rootView);
            builder.build();
        }
    }

    @Override
    public void doBackPressed() {
        setUserSettingResult();
        super.doBackPressed();
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setShowActionBar(false);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the views looked up here are the ones
        // doActivityCreated and setUserSettingResult read later, so this must run before them.
        View view = inflater.inflate(R.layout.mibi_payment_balance_info, null);
        View actionBar = view.findViewById(R.id.layout_action_bar);
        mTitleText = (TextView) actionBar.findViewById(R.id.action_bar_title);
        mTitleText.setText(R.string.mibi_order_balance_title);
        mBackArrow = (ImageView) actionBar.findViewById(R.id.back_arrow);
        mBackArrow.setVisibility(View.VISIBLE);
        mBackArrow.setOnClickListener(mBackArrowClickListener);
        mMibiGiftcardView = view.findViewById(R.id.mibi_giftcard);
        mMibiGiftcardLabelText = (TextView) view.findViewById(R.id.mibi_giftcard_label);
        mMibiGiftcardValueText = (TextView) view.findViewById(R.id.text_mibi_giftcard_value);
        mMibiGiftcardCheckBox = (CheckBox) view.findViewById(R.id.checkbox_mibi_giftcard);
        mPartnerGiftcardView = view.findViewById(R.id.partner_giftcard);
        mPartnerGiftcardLabelText = (TextView) view.findViewById(R.id.text_market_giftcard_label);
        mPartnerGiftcardValueText = (TextView) view.findViewById(R.id.text_market_giftcard_value);
        mPartnerGiftcardCheckBox = (CheckBox) view.findViewById(R.id.checkbox_market_giftcard);
        mBalanceValueText = (TextView) view.findViewById(R.id.text_mibi_balance_value);
        mBalanceCheckBox = (CheckBox) view.findViewById(R.id.checkbox_mibi_balance);
        mButtonConfirm = (Button) view.findViewById(R.id.button_confirm);
        mButtonConfirm.setOnClickListener(mConfirmButtonClickListener);
        mDiscountViewStub = (ViewStub) view.findViewById(R.id.discount_gift_card_stub);
        return view;
    }

    @Override
    public void doPause() {
        super.doPause();
        // Ends the statistics page opened in doResume, with the same "Balance:" tag, so each visit
        // is recorded as one start and end pair.
        MistatisticUtils.uploadPageEnd(this, "Balance:");
    }

    @Override
    public void doResume() {
        super.doResume();
        MistatisticUtils.uploadPageStart(this, "Balance:");
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        // Each source defaults to chosen and each amount to 0, so a missing amount hides its row
        // and a missing price of 0 locks every box.
        mChooseMibiGiftcard = args.getBoolean("chooseGiftcard", true);
        mChoosePartnerGiftcard = args.getBoolean("choosePartnerGiftcard", true);
        mChooseBalance = args.getBoolean("chooseBalance", true);
        mMibiGiftcardValue = args.getLong("giftcardValue", 0);
        mPartnerGiftcardName = args.getString("partnerGiftcardName");
        mPartnerGiftcardValue = args.getLong("partnerGiftcardValue", 0);
        mBalanceValue = args.getLong("balance", 0);
        mOrderPrice = args.getLong("price", 0);
        // Unchecked cast of the serialized list; a null result is handled by the size checks
        // before the rows are built.
        mDiscountGiftCards = (ArrayList<RxCheckPaymentTask.Result.DiscountGiftCard>) args.getSerializable("discountGiftcards");
        // -1 means no discount card is selected; build checks the row whose position equals this
        // value.
        mDiscountGiftcardIndex = args.getInt("discountGiftcardIndex", -1);
        mUseConsumedDiscountGiftCard = args.getBoolean("useConsumedDiscountGiftCard", false);
    }

    private class DiscountGiftCardBuilder {
        private TableLayout mRootView;

        public DiscountGiftCardBuilder(TableLayout rootView) {
            mRootView = rootView;
        }

        /**
         * Makes the discount check boxes behave like optional radio buttons. Example with three
         * rows: checking row 1 sets the index to 1 and unchecks rows 0 and 2; clicking row 1 again
         * unchecks it and sets the index to -1.
         */
        private void chooseDiscountGiftcard(View clickView) {
            for (int i = 0; i < mDiscountGiftcardItemLayouts.length; i++) {
                CheckBox checkBox =
                        (CheckBox) mDiscountGiftcardItemLayouts[i].findViewById(R.id.giftcard_checkbox);
                if (clickView == checkBox) {
                    mDiscountGiftcardIndex = checkBox.isChecked() ? i : -1;
                } else {
                    checkBox.setChecked(false);
                }
            }
        }

        private TableRow createGiftCardView() {
            // Each row is inflated with no parent and added to the table by build.
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableRow detailLayout = (TableRow) inflater.inflate(
                    R.layout.mibi_payment_balance_info_item, null);

            CheckBox checkBox = (CheckBox) detailLayout.findViewById(R.id.giftcard_checkbox);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDiscountGiftcard(v);
                }
            });
            return detailLayout;
        }

        public void build() {
            if (mDiscountGiftCards != null && mDiscountGiftCards.size() > 0) {
                // The array size matches the list so the loop index maps one to one onto rows and
                // card positions.
                mDiscountGiftcardItemLayouts = new TableRow[mDiscountGiftCards.size()];
                for (int i = 0; i < mDiscountGiftCards.size(); i++) {
                    RxCheckPaymentTask.Result.DiscountGiftCard discountGiftCard = mDiscountGiftCards.get(i);
                    TableRow detailLayout = createGiftCardView();

                    TextView nameText = (TextView) detailLayout.findViewById(R.id.text_giftcard_name);
                    // The name text shows the minimum order fee the card needs, formatted into the
                    // discount detail string.
                    nameText.setText(getString(R.string.mibi_giftcard_discount_detail,
                            Utils.getSimplePrice(discountGiftCard.mOrderFeeRequiredValue)));

                    TextView balanceText = (TextView) detailLayout
                            .findViewById(R.id.text_mibi_balance_value);
                    balanceText.setText(Utils.getSimplePrice(discountGiftCard.mGiftCardValue));

                    CheckBox checkBox = (CheckBox) detailLayout.findViewById(R.id.giftcard_checkbox);
                    // Only the preset row starts checked; with index -1 all rows start unchecked.
                    checkBox.setChecked(mDiscountGiftcardIndex == i);
                    checkBox.setEnabled(!mUseConsumedDiscountGiftCard);

                    mRootView.addView(detailLayout);
                    mDiscountGiftcardItemLayouts[i] = detailLayout;
                }
            }
        }
    }
}
