package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK: the WeChat app's answer; errCode 0 is done, -2 cancelled. */
public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
