/*
 * Activity that initializes the payment app during pre-create, right after the base class's own
 * pre-create step.
 */
package com.xiaomi.payment.ui;

import android.os.Bundle;

import com.norlatix.common.base.BaseActivity;
import com.xiaomi.payment.PaymentApp;

public class RechargeMethodEntryActivity extends BaseActivity {
    @Override
    protected void doPreCreate(Bundle savedInstanceState) {
        super.doPreCreate(savedInstanceState);
        PaymentApp.init(getApplication());
    }
}
