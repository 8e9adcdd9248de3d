package com.elrerel.sdk.web;

import com.elrerel.sdk.IMibi;

/** Pays through the web wallet, the only way in the EU region; each payment's state lives in its own screens, so nothing is held here. */
public class MibiWebImp implements IMibi {
    /**
     * Nothing is held, so release may be called any number of times.
     */
    @Override
    public void release() {
    }
}
