/*
 * Gets the sign info through AlipayDeductModel.sign under the WXPAY channel, then opens it as a
 * page with openSignPage, which also sets the "deductStart" flag.
 */
package com.xiaomi.payment.deduct.model;

import com.norlatix.common.data.Session;
import com.xiaomi.payment.deduct.DeductManager;

/** Signs the WeChat deduct: its signing page opens as Alipay's does (see AlipayDeductModel). */
public class WxpayDeductModel extends DeductModel {

    public WxpayDeductModel(Session session, String processId) {
        super(session, processId);
    }

    @Override
    public void startDeduct() {
        AlipayDeductModel.sign(this, DeductManager.CHANNELS.WXPAY.getChannel(), new rx.functions.Action1<String>() {
            @Override
            public void call(String url) {
                AlipayDeductModel.openSignPage(WxpayDeductModel.this, url);
            }
        });
    }
}
