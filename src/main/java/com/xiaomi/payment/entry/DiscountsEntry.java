/*
 * Opens a hybrid web page for a result, using the caller's "webUrl" argument or, when that is
 * missing or empty, the URL MibiConstants gives for "activity".
 */
package com.xiaomi.payment.entry;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.hybrid.MibiHybridUtils;

public class DiscountsEntry implements IEntry {

    public boolean available(Context context) {
        return true;
    }

    @Override
    public void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode) {
        if (arguments == null) {
            arguments = new Bundle();
        }

        String webUrl = arguments.getString("webUrl");
        if (TextUtils.isEmpty(webUrl)) {
            webUrl = MibiConstants.getWebUrl("activity");
        }

        // The hybrid launch needs an Activity, so with any other Context nothing is started and no
        // result comes back.
        if (target.getContext() instanceof Activity) {
            MibiHybridUtils.startHybrid(webUrl, (Activity) target.getContext(), requestCode);
        }
    }

    @Override
    public String getId() {
        return "mibi.discounts";
    }
}
