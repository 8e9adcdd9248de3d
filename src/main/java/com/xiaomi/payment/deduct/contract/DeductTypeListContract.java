/*
 * The presenter loads the list and reacts to answers; the view shows the list and opens the
 * screens. goDeduct receives "processId" and "deductChannel", goQuery receives a channel, and
 * returnResult closes the list with a code and a description.
 */
package com.xiaomi.payment.deduct.contract;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;
import com.xiaomi.payment.recharge.RechargeType;

import java.util.ArrayList;

/** The list of the ways to sign up for automatic deducts, and its logic. */
public interface DeductTypeListContract {

    interface View extends IView {
        void showDeductList(Context context, ArrayList<RechargeType> deductTypeList);

        void goDeduct(Bundle args);

        void goQuery(String deductChannel);

        void returnResult(int result, String errorDes);
    }

    interface Presenter extends IPresenter {
        void startDeduct(RechargeType type);

        String getProcessId();
    }
}
