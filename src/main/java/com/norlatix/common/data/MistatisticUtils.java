/*
 * Collects page-timing and analytics calls behind static methods; the shorter sendAnalyticsData
 * overloads fill in defaults and chain down to the three-argument form, which adds version entries
 * to the data map.
 */
package com.norlatix.common.data;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据统计工具
 */
public class MistatisticUtils {
    // 记录页面结束时长
    public static void uploadPageEnd(Activity activity, String slot) {
        // Example: slot "main_" with an activity class named HomeActivity gives
        // "main_HomeActivity", since getSimpleName drops the package.
        String id = slot + activity.getClass().getSimpleName();
    }

    // 记录页面结束时长
    public static void uploadPageEnd(Fragment fragment, String slot) {
        String id = slot + fragment.getClass().getSimpleName();
    }

    // 记录页面开始
    public static void uploadPageStart(Activity activity, String slot) {
    }

    // 记录页面开始
    public static void uploadPageStart(Fragment fragment, String slot) {
        String id = slot + fragment.getClass().getSimpleName();
    }

    // 记录数据
    public static void sendAnalyticsData(String subCategory, String mainCategory, Map<String, String> dataMap) {
        // A null map is replaced with a new one; a non-null map is the caller's own object, so the
        // version entries are written into it and overwrite any keys with the same names.
        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }
        dataMap.put("miui_version", Client.getBuildSystemVersion());
        dataMap.put("app_version", Client.getAppInfo().getVersion());
    }

    public static void sendAnalyticsData(String mainCategory, Map<String, String> dataMap) {
        // Uses "MIBI" as the default sub-category.
        sendAnalyticsData("MIBI", mainCategory, dataMap);
    }
    public static void sendAnalyticsData(String mainCategory) {
        sendAnalyticsData(mainCategory, new HashMap<String, String>());
    }

    public static void init(Context context, String appSecretKey, String channel) {

    }
}
