package com.norlatix.common.data;

/** The payment SDK's fixed settings. */
public class CommonConstants {
    /** The service id that the payment server's tokens are issued for. */
    public static final String SERVICE_ID = "billcenter";

    /**
     * Fixed at build time; nothing changes it at run time.
     */
    public static final boolean DEBUG = false;
}
