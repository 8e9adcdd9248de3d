/*
 * Static Android helpers with no shared state. They format file names and file sizes, open a URL
 * through an Intent, check network connectivity, convert dp to pixels, switch a view to a software
 * layer and look up the screen size. Most literals they need, such as separators, format patterns,
 * unit suffixes, action names and service names, come from Strings.decode on each call.
 * formatFileSize delegates to formatFileSizeWithDefault, and isNetworkAvailable combines
 * isWifiConnected and isActiveNetworkConnected over one ConnectivityManager.
 */
package app.reader.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.text.DecimalFormat;

import app.reader.core.util.Strings;

public class CommonUtils {
    public static String formatFileSize(long sizeInBytes) {
        String readableFormat = Strings.decode("");
        return formatFileSizeWithDefault(sizeInBytes, readableFormat);
    }

    public static String getFileExtension(String fileName) {
        String prefix = "";
        int index = fileName.lastIndexOf(Strings.decode(""));
        // Returns the empty prefix when the separator is absent or is the final character, so a
        // name with nothing after its last separator has no extension. Otherwise the text after
        // the last separator is returned in lower case.
        if (index == -1 || index >= fileName.length() - 1) {
            return prefix;
        } else {
            return fileName.substring(index + 1).toLowerCase();
        }
    }

    /**
     * Any exception, such as no activity being able to handle the Intent, is swallowed, so the
     * caller gets no signal that nothing opened.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Strings.decode(""), Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception ignore) {}
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm;
        boolean ret = false;
        // When the Wi-Fi network type is not reported as valid, the method returns false without
        // asking the ConnectivityManager.
        if (!ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            return ret;
        }
        cm = (ConnectivityManager) context.getSystemService(Strings.decode(""));
        // wifi or any active network
        return isWifiConnected(cm) || isActiveNetworkConnected(cm);
    }

    public static String stripFileExtension(String fileNameWithOrWithoutExtension) {
        String extensionless = fileNameWithOrWithoutExtension;
        int index = fileNameWithOrWithoutExtension.lastIndexOf(Strings.decode(""));
        // The name comes back unchanged when the separator is absent or last. Otherwise everything
        // before the last separator is kept, so only the final extension is removed.
        if (index != -1 && index < fileNameWithOrWithoutExtension.length() - 1) {
            extensionless = fileNameWithOrWithoutExtension.substring(0, index);
        }
        return extensionless;
    }

    public static String extractBetweenDots(String string) {
        String extracted = string;
        int dot1 = string.lastIndexOf(Strings.decode(""));
        int dot2 = string.lastIndexOf(Strings.decode(""));
        // The input comes back unchanged unless both searched separators are found and the second
        // index lies after the first. In that case only the text strictly between them is
        // returned.
        if (dot1 != -1 && dot2 != -1 && dot2 > dot1) {
            extracted = string.substring(dot1 + 1, dot2);
        }
        return extracted;
    }

    public static String extractBaseName(String fileName) {
        String result = "";
        // beginIndex is one past the last occurrence of the first separator, or 0 when that
        // separator is absent.
        int beginIndex = fileName.lastIndexOf(Strings.decode("")) + 1;
        int endIndex = fileName.lastIndexOf(Strings.decode(""));
        // The result is empty when the second separator is missing or does not lie after
        // beginIndex, including the case where the two indexes are equal.
        if (endIndex == -1 || endIndex <= beginIndex) {
            return result;
        } else {
            return fileName.substring(beginIndex, endIndex);
        }

    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 10.3 dp at density 2.0 gives 20.6 + 0.5 = 21.1, which truncates to 21.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static String formatFileSizeWithDefault(long size, String returnValueIfSizeIsZero) {
        String result = returnValueIfSizeIsZero;
        // Only a size of exactly zero returns the caller's default. Negative sizes are never
        // greater than the thresholds, so they fall through to the KB branch.
        if (size == 0) {
            return returnValueIfSizeIsZero;
        }

        final DecimalFormat decimalFormat = new DecimalFormat(Strings.decode(""));
        // Bytes are first converted to KB and then promoted: above 1024 KB the size is shown in
        // MB, and above 1024*1024 KB in GB. For 3,145,728 bytes the value is 3072 KB, which
        // exceeds 1024, so 3072 / 1024 = 3 is formatted with the MB suffix.
        float fileSizeInKB = (float) size / 1024;
        if (fileSizeInKB > (1024 * 1024)) {
            float fileSizeInGB = (float) fileSizeInKB / (1024 * 1024);
            result = decimalFormat.format(fileSizeInGB).toString() + (Strings.decode(""));
        } else if (fileSizeInKB > 1024) {
            float fileSizeInMB = (float) fileSizeInKB / 1024;
            result = decimalFormat.format(fileSizeInMB).toString() + (Strings.decode(""));
        } else {
            result = decimalFormat.format(fileSizeInKB).toString() + (Strings.decode(""));
        }
        return result;
    }

    public static void disableHardwareLayer(View view) {
        // Runs only on API levels above GINGERBREAD_MR1. The layer-type method is looked up by
        // reflection with an (int, Paint) signature and invoked with LAYER_TYPE_SOFTWARE and a
        // null Paint. Any reflective failure is printed and ignored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Method method = View.class.getMethod(Strings.decode(""), int.class, Paint.class);
                method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isWifiConnected(ConnectivityManager cm) {
        // getNetworkInfo returns null when the device does not support Wi-Fi, and the null check
        // turns that case into false.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState();
    }

    public static boolean isActiveNetworkConnected(ConnectivityManager cm) {
        boolean ret = false;
        // No active network gives null and so false. Otherwise only the CONNECTED state counts, so
        // a network that is still connecting reports false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            return ret;
        }
        return info.getState() == NetworkInfo.State.CONNECTED;
    }

    public static int getScreenHeight(Context context) {
        // Fills a fresh DisplayMetrics from the default display of the window service and returns
        // its height in pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Strings.decode(""));
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        // Same lookup as getScreenHeight, but returns the width in pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Strings.decode(""));
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
}
