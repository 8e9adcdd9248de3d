package com.elrerel.sdk.app;

import com.elrerel.sdk.IMibi;

/** Pays through the wallet that the app carries (its own payment screens); each payment's state lives in its own screens, so nothing is held here. */
public class MibiLocalAppImp implements IMibi {
    /**
     * Nothing is held, so release may be called any number of times.
     */
    @Override
    public void release() {
    }
}
