/*
 * An activity adding nothing to BaseActivity beyond its type.
 */
package com.xiaomi.payment.ui;

import com.norlatix.common.base.BaseActivity;

public class PadFixedWidthActivity extends BaseActivity {
}
