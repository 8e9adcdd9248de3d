package app.reader.privacy.domain.feature;

import com.duokan.reader.DkApp;

/**
 * Finds the app-wide host of features.
 */
public final class FormatHelper {
    /**
     * No instances; the class only holds the static lookup of the app.
     */
    private FormatHelper() {
    }

    public static DkApp getFeatureHost() {
        return DkApp.get();
    }
}
