package com.elrerel.sdk.app;

import com.elrerel.sdk.IMibi;

/** Pays through the system's wallet app; each payment's state lives in its own screens, so nothing is held here. */
public class MibiSystemAppImp implements IMibi {
    /**
     * Nothing is held, so release may be called any number of times.
     */
    @Override
    public void release() {
    }
}
