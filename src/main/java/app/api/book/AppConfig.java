package app.api.book;

import android.content.Context;

import com.duokan.reader.DkApp;

/**
 * Where the app's servers and pages are. The base address is a setting (the preference
 * "server_base_url"), so that a run can point the app at a server on this machine.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public static AppConfig get() {
        return instance;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE)
                .getString("server_base_url", "http://localhost");
    }

    public void setBaseUrl(String url) {
        DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("server_base_url", url).apply();
    }

    /** Where the app's event reports go. */
    public String getUrl() {
        return getBaseUrl() + "/events";
    }

    public String getUserAgreementUrl() {
        return getBaseUrl() + "/agreement";
    }

    public String getPrivacyUrl() {
        return getBaseUrl() + "/privacy";
    }

    public String getPrivacyPolicyUrl() {
        return getPrivacyUrl();
    }

    /** Whether the app may go online (the user has allowed web access). */
    public boolean isEnabled() {
        return DkApp.get().isWebAccessEnabled();
    }

    public Class<?> getMainActivityClass() {
        return DkApp.get().getMainActivityClass();
    }
}
