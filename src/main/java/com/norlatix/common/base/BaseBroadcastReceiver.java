package com.norlatix.common.base;

import android.content.BroadcastReceiver;

/** The payment SDK's receivers. */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
