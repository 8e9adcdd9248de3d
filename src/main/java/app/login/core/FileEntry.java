/*
 * Keeps an app key, a secret and a provider of type T in final fields, and builds request
 * parameter maps from the key and secret through SyncContext.createParams, either with or without
 * the app key.
 */
package app.login.core;

import java.util.Map;

/**
 * 账号登陆isv信息，主要是appkey和密钥
 *
 * @param <T> 登陆服务提供方
 */
public class FileEntry<T extends AccountBase> {
    private final String appKey;
    private final String secret;
    private final T provider;

    public FileEntry(String appKey, String secret, T provider) {
        this.appKey = appKey;
        this.secret = secret;
        this.provider = provider;
    }

    public Map<String, String> buildParams() {
        return SyncContext.createParams(appKey, secret);
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecret() {
        return secret;
    }

    public T getProvider() {
        return provider;
    }

    /**
     * Passes null for the app key, so the map is built from the secret alone; how null is handled
     * is up to createParams.
     */
    public Map<String, String> buildParamsWithoutAppKey() {
        return SyncContext.createParams(null, secret);
    }
}
