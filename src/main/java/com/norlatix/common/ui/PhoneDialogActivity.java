/*
 * Sizes the window to the shorter screen side with wrapped height, and finishes with no exit
 * animation.
 */
package com.norlatix.common.ui;

import android.os.Bundle;
import android.view.WindowManager;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.data.Client;

public class PhoneDialogActivity extends BaseActivity {

    @Override
    public void finish() {
        super.finish();

        // Passing 0 for both resources turns off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void handleCreate(Bundle savedInstanceState) {
        super.handleCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Client.DisplayInfo displayInfo = Client.getDisplayInfo();
        // Taking the shorter side keeps the width equal in portrait and landscape.
        lp.width = Math.min(displayInfo.getDisplayWidth(), displayInfo.getDisplayHeight());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
