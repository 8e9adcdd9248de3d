/*
 * Static helpers that channel fragments use to route a finished order, either back to the caller
 * as a pay-query result or forward into a recharge query screen, and to report an error result.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.norlatix.common.base.StepFragment;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.xiaomi.payment.ui.fragment.query.RechargeQueryFragment;

public class ChannelUtils {
    static void gotoPayQueryProgress(StepFragment fragment, Bundle bundle) {
        fragment.setResult(1103, bundle);
        fragment.finish("FLAG_APY", false);
    }

    /**
     * The flag picks the route: when true, this fragment closes with result 1103 and the
     * "FLAG_APY" finish key; when false, RechargeQueryFragment is started on top.
     */
    static void gotoQueryProgress(StepFragment fragment, Bundle bundle, boolean z) {
        if (z) {
            gotoPayQueryProgress(fragment, bundle);
        } else {
            gotoRechargeQueryProgress(fragment, bundle);
        }
    }

    static void gotoRechargeQueryProgress(StepFragment fragment, Bundle bundle) {
        Class cls;
        // Pads host the query screen in a dialog activity and phones in the common activity; the
        // request code is 0 either way.
        if (Utils.isPad()) {
            cls = PadDialogActivity.class;
        }
        else {
            cls = PhoneCommonActivity.class;
        }
        fragment.startFragmentForResult(RechargeQueryFragment.class, bundle, 0, null, cls);
    }
    /**
     * The toast appears only for a non-empty message, but the error code and message always go
     * into the result bundle under code 1005, even when the message is null.
     */
    static void setErrorResult(StepFragment fragment, int i, String str) {
        if (!TextUtils.isEmpty(str)) {
            Toast.makeText(fragment.getActivity(), str, Toast.LENGTH_SHORT).show();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("payment_error", i);
        bundle.putString("payment_error_des", str);
        fragment.setResult(1005, bundle);
    }
}
