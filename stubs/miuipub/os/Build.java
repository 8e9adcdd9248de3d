package miuipub.os;

/**
 * Stand-in for the vendor's build flags (the vendor's SDK is not published): read from the
 * system properties at start, as a stock device has none of them: a phone, not a tablet, of a
 * stable, domestic build.
 */
public class Build {
    public static boolean IS_TABLET =
            SystemProperties.get("ro.build.characteristics", "").contains("tablet");
    public static boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.get("ro.product.mod_device", "").endsWith("_global");
    public static boolean IS_ALPHA_BUILD =
            SystemProperties.get("ro.product.mod_device", "").endsWith("_alpha");
    public static boolean IS_DEVELOPMENT_VERSION =
            SystemProperties.get("ro.build.version.incremental", "").matches("\\d+\\.\\d+\\.\\d+");
    public static boolean IS_STABLE_VERSION = !IS_ALPHA_BUILD && !IS_DEVELOPMENT_VERSION;
}
