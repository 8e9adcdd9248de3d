/*
 * Exposes the miuipub Build flags for form factor, international build and release channel as
 * static boolean getters, each a direct read of the matching constant.
 */
package com.norlatix.common.data;

import miuipub.os.Build;

/**
 * MiuiBuild的标记
 */
public class MiuiBuild {
    public static boolean isTablet() {
        return Build.IS_TABLET;
    }

    public static boolean isInternationalBuild() {
        return Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean isAlphaBuild() {
        return Build.IS_ALPHA_BUILD;
    }

    public static boolean isDevelopmentVersion() {
        return Build.IS_DEVELOPMENT_VERSION;
    }

    public static boolean isStableVersion() {
        return Build.IS_STABLE_VERSION;
    }
}
