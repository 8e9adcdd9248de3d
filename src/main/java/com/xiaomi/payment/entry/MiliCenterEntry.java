/*
 * Opens the Mili center for a result through an implicit action intent.
 */
package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MiliCenterEntry implements IEntry {
    @Override
    public boolean available(Context context) {
        return true;
    }

    @Override
    public void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode) {
        Intent intent = new Intent("com.xiaomi.action.VIEW_MILI_CENTER");
        // Restricting the intent to the caller's own package means only a component there can
        // handle the action.
        intent.setPackage(target.getContext().getPackageName());
        // Arguments are copied as top-level extras rather than a nested bundle; null adds none.
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        target.enter(intent, requestCode);
    }

    @Override
    public String getId() {
        return "mibi.milicenter";
    }
}
