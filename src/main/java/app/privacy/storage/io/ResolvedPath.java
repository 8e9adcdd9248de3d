/*
 * Pair of the entry owning a path and that path rewritten for the entry.
 */
package app.privacy.storage.io;

class ResolvedPath {

    public SqlitePageCache entry = null;
    public String path = null;
}
