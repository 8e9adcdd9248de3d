package com.xiaomi.micloudsdk.request;

/**
 * Stand-in for the vendor's cloud SDK request class, which no registry serves: only the request
 * environment type that accounts hand to it.
 */
public class Request {
    /** What a request needs of the signed-in account: its user id and auth token. */
    public interface RequestEnv {
        String getUserId();

        String getAuthToken();
    }
}
