/*
 * Reads the device's OAID and uses a digest of it to place the device in numeric ranges.
 * getDeviceOaid picks its source by API level. isMiuiIdInRange first checks ReaderEnv's
 * environment flag, then fetches the ID and tests it against two inclusive ranges through
 * isLastCharInRange. isLastCharInRange digests the ID and reads the last character as a hex digit.
 */
package app.reader.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;
import com.miui.deviceid.IdentifierManager;

import app.core.util.Digests;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.reader.util.device.PointLong;

public class OaidUtils {

    public static String getDeviceOaid(Context context) {
        // At API 28 and below the ID is read through PointLong with the PrivacyManager2 instance,
        // and any Throwable is swallowed. Above 28, IdentifierManager is used only when it reports
        // support. Every other case falls through to the empty string.
        if (Build.VERSION.SDK_INT <= 28) {
            try {
                return PointLong.readOaid(PrivacyManager2.getInstance());
            } catch (Throwable ignored) {
            }
        } else if (com.miui.deviceid.IdentifierManager.isSupported()) {
            return queryOaid(context);
        }

        return "";
    }

    private static String queryOaid(Context context) {
        return IdentifierManager.getOAID(context);
    }

    public static boolean isMiuiIdInRange(Context context, int[] range1, int[] range2) {
        String oaid;

        if (ReaderEnv.get().onMiui()) {
            oaid = getDeviceOaid(context);
            if (!TextUtils.isEmpty(oaid)) {
                // The device matches when the digest's last hex value falls in either range.
                return isLastCharInRange(oaid, range1) || isLastCharInRange(oaid, range2);
            } else {
                return false;
            }
        }
        return false;
    }

    public static boolean isLastCharInRange(String str, int[] range) {
        boolean isIn = false;
        if (!TextUtils.isEmpty(str)) {
            char laseOne;
            int lastCheckNum;
            // The string is digested with the algorithm named by Strings.decode, and the last
            // character is parsed as a base-16 digit, giving 0 to 15. For example, a digest ending
            // in 'b' gives 11, which lies inside the range {8, 15}. range needs at least two
            // elements, and both bounds are inclusive.
            String replace = Digests.digest(str, Strings.decode(""));
            laseOne = replace.charAt(replace.length() - 1);
            lastCheckNum = Integer.parseInt(String.valueOf(laseOne), 16);
            if (lastCheckNum >= range[0] && lastCheckNum <= range[1]) {
                isIn = true;
            }
            return isIn;
        } else {
            return false;
        }
    }
}
