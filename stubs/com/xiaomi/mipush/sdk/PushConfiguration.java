package com.xiaomi.mipush.sdk;

/**
 * Stand-in for the push SDK's registration options (no registry serves the SDK).
 */
public class PushConfiguration {
    private boolean openHmsPush;

    /** Whether the other vendor's push channel may carry the messages too. */
    public void setOpenHmsPush(boolean openHmsPush) {
        this.openHmsPush = openHmsPush;
    }

    public boolean getOpenHmsPush() {
        return openHmsPush;
    }
}
