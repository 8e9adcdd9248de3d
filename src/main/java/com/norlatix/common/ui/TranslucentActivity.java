/*
 * Finishes with no transition animation by passing 0 for both animation resources.
 */
package com.norlatix.common.ui;

import com.norlatix.common.base.BaseActivity;

public class TranslucentActivity extends BaseActivity {

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }
}
