package com.elrerel.sdk;

/** One way to the wallet (the system's wallet app, the one the app carries, or the web wallet). */
public interface IMibi {
    /** Lets go of what the last payment through this way held. */
    void release();
}
