package app.login.core;

import app.privacy.common.Logger.Database;

/**
 * The databases that accounts are kept in: the accounts themselves and their secrets.
 */
public interface DbProvider {
    /**
     * May return null: the Xiaomi account's store returns null for both databases.
     */
    Database getDb();

    Database getMetaDb();
}
