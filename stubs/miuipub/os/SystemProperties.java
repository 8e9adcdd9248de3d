package miuipub.os;

/**
 * Stand-in for the vendor SDK's system-property reader, which no registry serves: it reads the
 * JVM's system properties, so a property the device never set (or an empty name) gives the default.
 */
public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String defaultValue) {
        return key == null || key.isEmpty() ? defaultValue : System.getProperty(key, defaultValue);
    }
}
