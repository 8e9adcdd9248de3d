/*
 * Base activity whose window is as wide as the display's shorter side and fills the height.
 */
package com.xiaomi.payment.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.data.Client;
import com.xiaomi.payment.PaymentApp;

public class PhonePaymentCommonActivity extends BaseActivity {
    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);
        PaymentApp.init(getApplication());
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Client.DisplayInfo displayInfo = Client.getDisplayInfo();
        // Shorter side of the display, e.g. 2340 by 1080 gives 1080 in either orientation; -1 for
        // height is MATCH_PARENT.
        lp.width = Math.min(displayInfo.getDisplayWidth(), displayInfo.getDisplayHeight());
        lp.height = -1;
    }
}
