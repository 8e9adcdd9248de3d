package com.xiaomi.payment.data;

import android.content.Context;

import com.norlatix.common.data.Utils;
import com.xiaomi.payment.PaymentApp;

/**
 * Where the payment server and its web pages are. The base address is a setting (the preference
 * "server_base_url" of "mibi_config"), so that a run can point the wallet at a server on this
 * machine.
 */
public class MibiConstants {

    public static String getBaseUrl() {
        // Read on every call, so a changed setting applies to the next address built.
        return PaymentApp.getApp().getSharedPreferences("mibi_config", Context.MODE_PRIVATE)
                .getString("server_base_url", "http://localhost");
    }

    /** The address of a page or request of the account server (its preference "account_base_url"). */
    public static String getAccountBaseUrl(String path) {
        String base = PaymentApp.getApp().getSharedPreferences("mibi_config", Context.MODE_PRIVATE)
                .getString("account_base_url", Utils.joinUrl(getBaseUrl(), "account"));
        return Utils.joinUrl(base, path);
    }

    /** The address of a server request, e.g. "balance/query". */
    public static String getUrl(String path) {
        // The path is joined to whatever base the setting holds at the time of the call.
        return Utils.joinUrl(getBaseUrl(), path);
    }

    /** The address of one of the server's web pages, e.g. "activity" for the discounts. */
    public static String getWebUrl(String page) {
        return Utils.joinUrl(getBaseUrl(), "web/" + page);
    }
}
