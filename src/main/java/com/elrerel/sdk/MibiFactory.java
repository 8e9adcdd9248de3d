/*
 * Picks an IMibi implementation for a Context. The web one is used when Utils.isInEURegion() is
 * true. Otherwise the system-app one is used if the payment package qualifies and redirection is
 * allowed, and the local-app one in all other cases. Each getMibi call builds a new factory whose
 * constructor makes this choice, then returns its mMibi.
 */
package com.elrerel.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrerel.sdk.app.MibiLocalAppImp;
import com.elrerel.sdk.app.MibiSystemAppImp;
import com.elrerel.sdk.common.Utils;
import com.elrerel.sdk.web.MibiWebImp;

public class MibiFactory {

    public IMibi mMibi;

    private MibiFactory(Context context, boolean canBeRedirectToSystem) {
        if (Utils.isInEURegion()) {
            mMibi = new MibiWebImp();
        } else {
            // canUserSystemPayment runs first, so the package lookups happen even when redirection
            // is disallowed.
            if (canUserSystemPayment(context) && canBeRedirectToSystem) {
                mMibi = new MibiSystemAppImp();
            } else {
                mMibi = new MibiLocalAppImp();
            }
        }
    }

    public static boolean canUserSystemPayment(Context context) {
        // The version is read only for a system-installed package; a missing package gives -1,
        // which fails the 1041028 threshold.
        return isMibiInstalled(context) && getMibiVersionCode(context) >= 1041028;
    }
    /**
     * Same as passing true for canBeRedirectToSystem.
     */
    public static IMibi getMibi(Context context) {
        MibiFactory mibiFactory = new MibiFactory(context, true);
        return mibiFactory.mMibi;
    }

    public static IMibi getMibi(Context context, boolean canBeRedirectToSystem) {
        MibiFactory mibiFactory = new MibiFactory(context, canBeRedirectToSystem);
        return mibiFactory.mMibi;
    }

    public static int getMibiVersionCode(Context context) {
        int versionCode = -1;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.xiaomi.payment", 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
        }
        return versionCode;

    }

    public static boolean isMibiInstalled(Context context) {
        boolean installed = false;
        PackageManager pm = context.getPackageManager();
        try {
            // This is true only when the package exists with FLAG_SYSTEM set, so a user-installed
            // copy yields false.
            installed = (pm.getPackageInfo("com.xiaomi.payment", 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
