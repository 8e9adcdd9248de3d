/*
 * Opens the deduct type list as a fragment inside a host activity, either a dialog on a pad or a
 * full screen on a phone. It passes the arguments, or an empty Bundle when there are none.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;

/** The automatic deducts: the list of the ways to sign one up. It is always available. */
public class DeductEntry implements IEntry {
    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode) {
        Intent intent = new Intent();
        // The host activity is chosen by device: PadDialogActivity on a pad, PhoneCommonActivity
        // otherwise.
        intent.setClass(target.getContext(), Utils.isPad() ? PadDialogActivity.class : com.norlatix.common.ui.PhoneCommonActivity.class);
        intent.putExtra("payment_fragment_arguments", arguments == null ? new Bundle() : arguments);
        intent.putExtra("fragment", com.xiaomi.payment.deduct.DeductTypeListFragment.class.getName());
        target.enter(intent, requestCode);
    }

    @Override
    public String getId() {
        return "mibi.deduct";
    }
}
