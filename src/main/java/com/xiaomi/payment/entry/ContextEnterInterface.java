package com.xiaomi.payment.entry;

import android.content.Context;
import android.content.Intent;

/** What an entry is entered from: a screen that starts an activity, for a result where asked. */
public interface ContextEnterInterface {
    /**
     * The context that intents are built against and availability is checked with.
     */
    Context getContext();

    /** Starts the intent; a request code below 0 asks for no result. */
    void enter(Intent intent, int requestCode);
}
