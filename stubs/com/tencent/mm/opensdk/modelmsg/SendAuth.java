package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Stand-in for the WeChat OpenSDK: asks the WeChat app to sign the user in to this app. */
public final class SendAuth {
    private SendAuth() {
    }

    public static class Req extends BaseReq {
        /** The scopes asked for. */
        public String scope;
        /** Handed back with the answer, to match it to the request. */
        public String state;

        @Override
        public int getType() {
            return 1;
        }
    }
}
