package com.norlatix.sdk;

/** Stand-in for the wallet app's SDK: the host app's account, as the host hands it to the SDK. */
public interface IAccountProvider {
}
