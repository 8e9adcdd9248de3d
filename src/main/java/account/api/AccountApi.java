/*
 * Wraps account SDK calls in ValueHolder results. fetchUserInfo reads core profile info through
 * XMPassport and maps it onto a new AccountUser with nested UserDetail and UserInfo. uploadAvatar
 * decodes a local image file and uploads it as the user icon. updateNickName reads the full
 * profile, changes only the user name and writes it back. Each method builds an XMPassportInfo
 * from the DkApp instance before its SDK call and sets statusCode to 0 only after that call
 * returns, so SDK failures reach callers as the declared checked exceptions rather than as a
 * status code.
 */
package account.api;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duokan.reader.DkApp;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserProfile;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.data.XMPassportInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.reader.core.util.Strings;
import app.http.HttpHelper;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountUser;
import app.client.core.domain.account.UserInfo;
import app.client.core.domain.user.profile.UserDetail;

public class AccountApi extends HttpHelper{
    public AccountApi(SessionTask sessionTask) {
        super(sessionTask);
    }

    public ValueHolder fetchUserInfo(Account account) throws JSONException,IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
    
        ValueHolder<AccountUser> res = new ValueHolder<AccountUser>();
        List<XiaomiUserCoreInfo.Flag> flag = new ArrayList<>();
        flag.add(XiaomiUserCoreInfo.Flag.BASE_INFO);
        flag.add(XiaomiUserCoreInfo.Flag.BIND_ADDRESS);
        XiaomiUserCoreInfo info = XMPassport.getXiaomiUserCoreInfo(XMPassportInfo.build(DkApp.get(), Strings.decodeString("")), Strings.decodeString(""), flag);
        res.statusCode = 0;
        res.reason = "";
        // Only the account name comes from the Account argument; id, nickname, icon URL, phone and
        // email all come from the fetched info, and the nested detail and userInfo objects must
        // exist before their fields are set.
        res.value = new AccountUser(account.name);
        res.value.detail = new UserDetail();
        res.value.detail.userInfo = new UserInfo();
        res.value.detail.userInfo.mUserId = info.userId;
        res.value.detail.userInfo.mNickName = info.userName;
        res.value.detail.userInfo.mIconUrl = info.avatarAddress;
        res.value.phone = info.safePhone;
        res.value.email = info.emailAddress;
        return res;
    }

    public ValueHolder uploadAvatar(String iconUrl) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException, InvalidParameterException {
        ValueHolder res = new ValueHolder<>();
        // BitmapFactory.decodeFile takes a file system path, so iconUrl must be a local path
        // whatever its name; decodeFile returns null when the file cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(iconUrl);
        res.value = XMPassport.uploadXiaomiUserIcon(XMPassportInfo.build(DkApp.get(), Strings.decodeString("")), bmp);
        res.statusCode = 0;
        return res;
    }

    public ValueHolder updateNickName(String name) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException, InvalidParameterException {
        ValueHolder<Boolean> res = new ValueHolder<>();
        XMPassportInfo passportInfo = XMPassportInfo.build(DkApp.get(), Strings.decodeString(""));
        // The existing profile is fetched first so the upload sends its other fields unchanged and
        // only the user name differs; res.value is not set here, so success shows only as
        // statusCode 0.
        XiaomiUserProfile info = XMPassport.getXiaomiUserProfile(passportInfo);
        info.setUserName(name);
        XMPassport.uploadXiaomiUserProfile(passportInfo, info);
        res.statusCode = 0;
        return res;
    }
}
