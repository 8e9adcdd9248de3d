package app.reader.util.device;

import com.duokan.reader.DkApp;
import com.miui.deviceid.IdentifierManager;

import app.privacy.PrivacyManager2;

/**
 * Reads the device's advertising id (OAID) from the system's identifier service, once the user has
 * agreed to the privacy terms; "" before that or where the service is missing.
 */
public final class PointLong {
    private PointLong() {
    }

    public static String readOaid(PrivacyManager2 privacy) {
        // A null manager counts as not agreed. The identifier service is never touched before
        // agreement.
        if (privacy == null || !privacy.isPrivacyAgreed() || !IdentifierManager.isSupported()) {
            return "";
        }
        String oaid = IdentifierManager.getOAID(DkApp.get());
        // Never returns null: callers get an empty string when the service gives nothing.
        return oaid == null ? "" : oaid;
    }
}
