/*
 * Holder filled by fetchParentFile; file is null on non-zero codes.
 */
package app.cloud.files.api;

import app.cloud.files.sync.remote.FileEntry;

public class FileResult {
    public FileEntry file;
}
