/*
 * Entry screen for a payment: it makes sure the app is set up and a session exists, then, on a
 * fresh start, forwards the payment options from its launch intent to the check-order fragment.
 */
package com.xiaomi.payment.ui;

import android.os.Bundle;

import com.norlatix.common.account.UserAccountLoader;
import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.data.Session;
import com.xiaomi.payment.PaymentApp;
import com.xiaomi.payment.pay.CheckPayOrderFragment;

public class PaymentActivity extends BaseActivity {
    /** Started from outside the wallet, the payment runs in a session of the signed-in account. */
    @Override
    protected void doPreCreate(Bundle savedInstanceState) {
        // Initialization precedes the base pre-create step, so that step already sees an
        // initialized app.
        PaymentApp.init(getApplication());
        super.doPreCreate(savedInstanceState);
        if (!hasSession()) {
            setSession(new Session(new UserAccountLoader()));
        }
    }

    private void gotoCheckPayment() {
        // Absent extras take defaults: no-account and QR mode off; balance, gift card and partner
        // gift card use on; url, order and channel stay null.
        boolean isNoAccount = getIntent().getBooleanExtra("payment_is_no_account", false);
        String payChannel = getIntent().getStringExtra("payment_pay_channel");
        boolean useBalance = getIntent().getBooleanExtra("useBalance", true);
        boolean useGiftcard = getIntent().getBooleanExtra("useGiftcard", true);
        boolean choosePartnerGiftcard = getIntent().getBooleanExtra("choosePartnerGiftcard", true);
        Bundle extras = new Bundle();
        extras.putBoolean("payment_is_qr", getIntent().getBooleanExtra("payment_is_qr", false));
        extras.putString("url", getIntent().getStringExtra("url"));
        extras.putString("payment_pay_order", getIntent().getStringExtra("payment_pay_order"));
        extras.putBoolean("payment_is_no_account", isNoAccount);
        extras.putString("payment_pay_channel", payChannel);
        extras.putBoolean("useBalance", useBalance);
        extras.putBoolean("useGiftcard", useGiftcard);
        extras.putBoolean("choosePartnerGiftcard", choosePartnerGiftcard);
        initFragment(CheckPayOrderFragment.class, extras, "FLAG_ORDER");
    }

    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
        // Only on a fresh start; a restored activity does not open the check-order screen a second
        // time.
        if (savedInstanceState == null) {
            gotoCheckPayment();
        }
    }
}
