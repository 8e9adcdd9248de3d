package app.main.reader.util;

/**
 * Stand-in for the ad service's remote configuration (the switches its server hands the app):
 * with no ad service, the reader's hanging ad is switched off, so nothing paid is fetched or shown.
 */
public class ConfigHolder {
    public static class RemoteConfig {
        private static final RemoteConfig instance = new RemoteConfig();

        public static RemoteConfig getInstance() {
            return instance;
        }

        /** Whether the server switched the hanging ad on: no server, so never. */
        public boolean isEnabled() {
            return false;
        }
    }
}
