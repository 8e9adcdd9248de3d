/*
 * Dialog-style activity sized to the display's shorter side with content height, closing without
 * an exit animation.
 */
package com.xiaomi.payment.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.data.Client;
import com.xiaomi.payment.PaymentApp;

public class PhoneRechargeDialogActivity extends BaseActivity {
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations turns off the close transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
        PaymentApp.init(getApplication());
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Client.DisplayInfo displayInfo = Client.getDisplayInfo();
        lp.width = Math.min(displayInfo.getDisplayWidth(), displayInfo.getDisplayHeight());
        // -2 is WRAP_CONTENT, so the height follows the content.
        lp.height = -2;
    }
}
