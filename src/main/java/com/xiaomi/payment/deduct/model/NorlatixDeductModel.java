/*
 * Shares AlipayDeductModel.sign to get the sign info from the server. It then hands that info to
 * the SDK's pay from the screen's fragment. handleResult turns the SDK's answer into a query
 * request or an error, and releases the SDK afterwards.
 */
package com.xiaomi.payment.deduct.model;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.norlatix.common.data.Session;
import com.norlatix.sdk.NorlatixFactory;
import com.xiaomi.payment.deduct.DeductManager;
import com.xiaomi.payment.deduct.contract.DoDeductContract;
import com.xiaomi.payment.mipay.AccountProvider;

/**
 * Signs the deduct in the wallet app: its SDK takes the server's sign info and answers with
 * request code 424: code 0 signed (then asked of the server), 2 cancelled, any other failed.
 */
public class NorlatixDeductModel extends DeductModel {

    public NorlatixDeductModel(Session session, String processId) {
        super(session, processId);
    }

    @Override
    public void startDeduct() {
        AlipayDeductModel.sign(this, DeductManager.CHANNELS.NORLATIX.getChannel(), new rx.functions.Action1<String>() {
            @Override
            public void call(final String signInfo) {
                getDeductListener().callForFragment(new DoDeductContract.Function<Fragment>() {
                    @Override
                    public void call(Fragment fragment) {
                        NorlatixFactory.get(fragment.getActivity(), new AccountProvider(fragment.getActivity()))
                                .pay(fragment, signInfo, new Bundle());
                    }
                });
            }
        });
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle extras) {
        // Answers to other requests are ignored, and the SDK is not released for them.
        if (requestCode != 424) {
            return;
        }
        // Null extras count as code 1 and end as "deduct failed: 1". Extras without "code" count
        // as 2, which is a cancel.
        int code = extras == null ? 1 : extras.getInt("code", 2);
        if (code == 0) {
            Bundle params = new Bundle();
            params.putString("deductChannel", DeductManager.CHANNELS.NORLATIX.getChannel());
            // A signed deduct is not final yet: the listener asks the server for the outcome on
            // this channel.
            getDeductListener().requestQueryResult(params);
        } else if (code == 2) {
            getDeductListener().handleDeductError(Activity.RESULT_CANCELED, "cancelled by user");
        } else {
            getDeductListener().handleDeductError(11, "deduct failed: " + code);
        }
        // Runs after any 424 answer, whatever the code was.
        NorlatixFactory.release();
    }
}
