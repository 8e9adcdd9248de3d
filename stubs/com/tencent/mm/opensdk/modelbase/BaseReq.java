package com.tencent.mm.opensdk.modelbase;

/** Stand-in for the WeChat OpenSDK: a request to the WeChat app. */
public abstract class BaseReq {
    public abstract int getType();
}
