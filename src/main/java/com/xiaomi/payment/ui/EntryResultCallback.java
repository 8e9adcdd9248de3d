/*
 * Reports an entry's outcome: error code and message, or the account loader.
 */
package com.xiaomi.payment.ui;

import com.norlatix.common.account.AccountLoader;

public interface EntryResultCallback {
    void onEntryFailed(int errorCode, String errorMessage);

    void onEntrySuccess(AccountLoader accountLoader);
}
