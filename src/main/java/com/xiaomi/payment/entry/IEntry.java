package com.xiaomi.payment.entry;

import android.content.Context;
import android.os.Bundle;

/** One place of the wallet that can be entered by its id. */
public interface IEntry {
    /**
     * False makes enterLocal open nothing for this entry.
     */
    boolean available(Context context);

    void enterForResult(ContextEnterInterface target, Bundle arguments, int requestCode);

    /**
     * The key under which the entry is registered and looked up.
     */
    String getId();
}
