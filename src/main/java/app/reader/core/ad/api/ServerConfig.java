package app.reader.core.ad.api;

import app.api.book.AppConfig;

/**
 * Where the ad service answers: under the app's server address, which a setting gives.
 */
public class ServerConfig {
    /**
     * Made when the class loads, so there is only one instance.
     */
    private static final ServerConfig instance = new ServerConfig();

    public static ServerConfig getInstance() {
        return instance;
    }

    /** The market-download endpoint that signs an app's download for the market. */
    public String getApiUrl() {
        // Built from the setting on each call, so a changed server address is taken up at once.
        return AppConfig.getInstance().getBaseUrl() + "/ad/market";
    }

    /** The app's server address, under which the ad service answers. */
    public String getBaseUrl() {
        return AppConfig.getInstance().getBaseUrl();
    }
}
