package com.xiaomi.payment.hybrid;

import android.app.Activity;
import android.content.Intent;

/** Opens the wallet's web pages in its web view. */
public class MibiHybridUtils {

    /**
     * The URL goes in the "url" extra. A request code below 0 starts the page without asking for a
     * result.
     */
    public static void startHybrid(String url, Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MibiHybridActivity.class);
        intent.putExtra(MibiHybridActivity.EXTRA_URL, url);
        activity.startActivityForResult(intent, requestCode);
    }
}
