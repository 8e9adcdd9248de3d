package com.norlatix.common.data;

/**
 * Registers the device with the payment server before its requests. This app sends no device
 * details to the payment server, so there is nothing to register.
 */
public class DeviceManager {

    /**
     * RxBasePaymentTask calls this before every request, so it stays, doing nothing.
     */
    public static void uploadDevice(Session session) {
    }
}
