package com.xiaomi.payment.channel.model;

import android.os.Bundle;

import com.norlatix.common.data.SortedParameter;

/** A recharge through one outside pay tool: it makes the order, hands it to the tool, reads its answer. */
public interface IPaytoolModel {
    /**
     * The outcome of the recharge goes to the listener, not back to the caller.
     */
    void doPaytoolStart(SortedParameter parameter, IPaytoolTaskListener listener);

    /** The answer of a screen that the tool's start opened. */
    void doPaytoolResult(int requestCode, int resultCode, Bundle data);

    void doRelease();

    /**
     * Keeps what the recharge needs if the screen is recreated; restorePaytoolInstance reads it
     * back.
     */
    void savePaytoolInstance(Bundle outState);

    void restorePaytoolInstance(Bundle savedInstanceState);

    /**
     * Replaces the listener, so later outcomes go to the new one.
     */
    void setPaytoolTaskListener(IPaytoolTaskListener listener);

    /** The permissions the tool needs, or none. */
    String[] getRequestPermission();

    /** Reads an answer that the tool left while its screen was away (on coming back). */
    void restorePaytoolResult();
}
