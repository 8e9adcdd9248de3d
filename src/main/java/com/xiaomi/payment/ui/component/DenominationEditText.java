package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.math.BigDecimal;

/** A field for an amount in yuan that tells its listener the amount in cents as it is typed. */
public class DenominationEditText extends EditText {

    public interface OnDenominationEditChangedListener {
        /** The amount in cents, 0 for none or one that can't be read. */
        void onDenominationChanged(long denominationInCent);
    }

    private OnDenominationEditChangedListener mListener;

    public DenominationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mListener != null) {
                    // Called on every edit, including clearing the field, which reports 0.
                    mListener.onDenominationChanged(getDenomination());
                }
            }
        });
    }

    public void setOnDenominationEditChangedListener(OnDenominationEditChangedListener listener) {
        mListener = listener;
    }

    public long getDenomination() {
        try {
            // Yuan to cents. "12.5" gives 1250, and digits past the cents are dropped, so "0.019"
            // gives 1. Empty or unreadable text gives 0.
            return new BigDecimal(getText().toString().trim()).movePointRight(2).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
