package com.xiaomi.payment.channel.model;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.xiaomi.payment.channel.contract.PaytoolContract;

/** Hears a pay tool's recharge. */
public interface IPaytoolTaskListener {
    void onStartWebPaytool(Activity activity, Bundle args);

    /**
     * Called once the tool reports the recharge as paid.
     */
    void onSuccess(long chargedMibi, long chargedMoney);

    void onError(int errorCode, String errorMessage, Throwable error);

    void onCancel();

    /**
     * The server reports the process as expired; this is kept apart from onError.
     */
    void onProcessExpired();

    /** Runs work that needs the screen (to start the tool from it). */
    void start(PaytoolContract.Function<Fragment> function);
}
