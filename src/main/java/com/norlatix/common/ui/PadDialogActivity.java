/*
 * Empty subclass of BaseActivity; all behavior comes from the base class.
 */
package com.norlatix.common.ui;

import com.norlatix.common.base.BaseActivity;

public class PadDialogActivity extends BaseActivity {
}
