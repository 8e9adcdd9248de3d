package app.client.reader.session;

import com.duokan.reader.ReaderEnv;

/**
 * The device as the store's requests name it.
 */
public final class DeviceSession {
    private static final DeviceSession instance = new DeviceSession();

    private DeviceSession() {
    }

    public static DeviceSession getInstance() {
        return instance;
    }

    /**
     * Read from the reader environment on each call; nothing is kept here.
     */
    public String getDeviceId() {
        return ReaderEnv.get().getDeviceId();
    }
}
