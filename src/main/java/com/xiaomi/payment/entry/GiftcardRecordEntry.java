/*
 * Opens GiftcardFragment for a result: enterForResult builds an Intent for a host activity
 * carrying the arguments bundle and the fragment's class name, then passes it to target.enter with
 * the request code.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.xiaomi.payment.giftcard.GiftcardFragment;

public class GiftcardRecordEntry implements IEntry {
    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode) {

        Intent intent = new Intent();
        // PadDialogActivity is the host when Utils.isPad() is true, PhoneCommonActivity otherwise.
        if (Utils.isPad()) {
            intent.setClass(target.getContext(), PadDialogActivity.class);
        } else {
            intent.setClass(target.getContext(), PhoneCommonActivity.class);
        }
        // An empty Bundle stands in for null arguments, so the host always gets the arguments
        // extra.
        if (arguments == null) {
            arguments = new Bundle();
        }
        intent.putExtra("payment_fragment_arguments", arguments);
        intent.putExtra("fragment", GiftcardFragment.class.getName());
        target.enter(intent, requestCode);
    }

    @Override
    public String getId() {
        return "mibi.giftcardRecord";
    }
}
