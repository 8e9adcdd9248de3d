package com.xiaomi.accountsdk.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserProfile;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.passport.data.XMPassportInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the account SDK's profile service (the SDK and its server are not published): the
 * users' profiles in memory, by user id; a new user's name is the id. A request without a signed-in
 * account (no passport info or token) is refused.
 */
public class XMPassport {
    private static final Map<String, String[]> profiles = new HashMap<>();

    private static synchronized String[] profile(XMPassportInfo info) throws AuthenticationFailureException {
        if (info == null || TextUtils.isEmpty(info.serviceToken)) {
            throw new AuthenticationFailureException("no account");
        }
        String[] profile = profiles.get(info.userId);
        if (profile == null) {
            // name, avatar, phone, email
            profile = new String[]{info.userId, "", "", ""};
            profiles.put(info.userId, profile);
        }
        return profile;
    }

    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(XMPassportInfo info, String serviceId,
            List<XiaomiUserCoreInfo.Flag> flags) throws AuthenticationFailureException {
        String[] profile = profile(info);
        synchronized (XMPassport.class) {
            boolean address = flags != null && flags.contains(XiaomiUserCoreInfo.Flag.BIND_ADDRESS);
            return new XiaomiUserCoreInfo(info.userId, profile[0], profile[1], address ? profile[2] : "",
                    address ? profile[3] : "");
        }
    }

    public static XiaomiUserProfile getXiaomiUserProfile(XMPassportInfo info) throws AuthenticationFailureException {
        String[] profile = profile(info);
        synchronized (XMPassport.class) {
            return new XiaomiUserProfile(info.userId, profile[0]);
        }
    }

    public static void uploadXiaomiUserProfile(XMPassportInfo info, XiaomiUserProfile edited)
            throws AuthenticationFailureException, InvalidParameterException {
        String[] profile = profile(info);
        if (TextUtils.isEmpty(edited.getUserName()) || edited.getUserName().trim().isEmpty()) {
            throw new InvalidParameterException("empty name");
        }
        synchronized (XMPassport.class) {
            profile[0] = edited.getUserName();
        }
    }

    /** Keeps the icon as the user's avatar and gives its address (a name of this store). */
    public static String uploadXiaomiUserIcon(XMPassportInfo info, Bitmap icon)
            throws AuthenticationFailureException, InvalidParameterException {
        String[] profile = profile(info);
        if (icon == null) {
            throw new InvalidParameterException("no icon");
        }
        synchronized (XMPassport.class) {
            profile[1] = "avatar/" + info.userId + "/" + icon.getWidth() + "x" + icon.getHeight();
            return profile[1];
        }
    }
}
