package com.tencent.mm.opensdk.constants;

/** Stand-in for the WeChat OpenSDK (no registry serves it): the kinds of its requests and answers. */
public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
