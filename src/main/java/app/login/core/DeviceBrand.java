package app.login.core;

/**
 * The kinds of account that the app signs in with.
 */
public enum DeviceBrand {
    /**
     * XIAO_MI is the system account's kind; XIAOMI_GUEST is the guest's, keyed by the device id.
     */
    ANONYMOUS, XIAO_MI, XIAOMI_GUEST
}
