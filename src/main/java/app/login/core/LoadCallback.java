package app.login.core;

/**
 * What an account is to the store that loads and saves it.
 */
public interface LoadCallback {
}
