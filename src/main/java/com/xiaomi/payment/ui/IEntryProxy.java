/*
 * Starts an entry process from arguments carried in a Bundle.
 */
package com.xiaomi.payment.ui;

import android.os.Bundle;

public interface IEntryProxy {
    void startEntryProcess(Bundle bundle);
}
