package com.xiaomi.payment.pay.data;

import com.xiaomi.payment.recharge.RechargeMethod;
import com.xiaomi.payment.recharge.RechargeType;

import java.util.ArrayList;

/** Helpers of paying by the channel that the caller named. */
public class AutoPayUtils {

    /** The type that pays by the channel, or null where none does. */
    public static RechargeType getRechargeType(ArrayList<RechargeType> types, String channel) {
        if (types == null) {
            return null;
        }
        // The first type that has a method of the channel wins, in the list's order.
        for (RechargeType type : types) {
            for (RechargeMethod method : type.mRechargeMethods) {
                // A null channel matches no method, since equals(null) is false.
                if (method.mChannel.equals(channel)) {
                    return type;
                }
            }
        }
        return null;
    }
}
