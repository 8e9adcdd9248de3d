package com.elrerel.sdk.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import miuipub.os.SystemProperties;

/** The SDK's device checks. */
public class Utils {
    /**
     * Two-letter codes of the 27 member states; a region matches only when it is exactly one of
     * these, in upper case.
     */
    private static final Set<String> EU_REGIONS = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV",
            "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE"));

    /** Whether the device's region (the system property ro.miui.region) is in the European Union. */
    public static boolean isInEURegion() {
        // An unset property reads as empty, which matches no code, so the answer is then false.
        return EU_REGIONS.contains(SystemProperties.get("ro.miui.region", ""));
    }
}
