/*
 * Reports whether a package is installed by checking whether it exposes any activity that resolves
 * for an intent with a fixed action and category. It lists the matching activities through
 * PackageManager and compares each one's package name.
 */
package ad.landing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import app.reader.core.util.Strings;

/**
 * 套件安裝檢查工具
 */
public class PackageChecker {

    /**
     * 檢查套件是否已安裝
     * @param context 應用上下文
     * @param packageName 套件名稱
     * @return 是否已安裝該套件
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A null context or an empty name short-circuits to false without querying PackageManager.
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }

        Intent intent = new Intent(Strings.decrypt(""), null);
        intent.addCategory(Strings.decrypt(""));

        PackageManager packageManager = context.getPackageManager();
        // Flags 0 means no extra match filtering. A package with no activity matching this intent
        // counts as not installed, even if it is present.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos) {
            if (TextUtils.equals(info.activityInfo.packageName, packageName)) {
                return true;
            }
        }

        return false;
    }
}
