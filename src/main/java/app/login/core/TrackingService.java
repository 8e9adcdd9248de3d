package app.login.core;

import com.duokan.reader.ReaderEnv;

/**
 * The guest's own account, made once the user has agreed to the privacy terms: the device's id,
 * under which the guest's data waits to be merged into the account that signs in. It is not a
 * signed-in account (no key).
 */
public class TrackingService extends AccountKind.Impl {
    public String getDeviceId() {
        return ReaderEnv.get().getDeviceId();
    }

    /** The guest's record as a request to merge: the device's id as the key. */
    public FileEntry<AccountBase> getAccountState() {
        // The device id serves as the key and the token is empty, so the record names the device
        // rather than a user.
        return new FileEntry<AccountBase>(getDeviceId(), "", getParams());
    }

    @Override
    public DeviceBrand getType() {
        return DeviceBrand.XIAOMI_GUEST;
    }

    public static class Impl extends TrackingService {
    }
}
