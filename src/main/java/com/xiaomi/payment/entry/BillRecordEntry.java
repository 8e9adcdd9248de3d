/*
 * Opens BillRecordFragment for a result: enterForResult wraps the caller's arguments and the
 * fragment's class name in an Intent for a host activity and passes it to target.enter with the
 * request code.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.xiaomi.payment.ui.fragment.BillRecordFragment;

public class BillRecordEntry implements IEntry {
    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode) {
        Intent intent = new Intent();
        // The host activity depends on Utils.isPad(): PadDialogActivity when it is true,
        // PhoneCommonActivity otherwise.
        if (Utils.isPad()) {
            intent.setClass(target.getContext(), PadDialogActivity.class);
        } else {
            intent.setClass(target.getContext(), PhoneCommonActivity.class);
        }

        // Null arguments become an empty Bundle, so the arguments extra is never null.
        if (arguments == null) {
            arguments = new Bundle();
        }
        intent.putExtra("payment_fragment_arguments", arguments);

        intent.putExtra("fragment", BillRecordFragment.class.getName());
        target.enter(intent, requestCode);
    }

    @Override
    public String getId() {
        return "mibi.billRecord";
    }
}
