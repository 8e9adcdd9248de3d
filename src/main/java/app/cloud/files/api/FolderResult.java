/*
 * Holder filled by fetchParentFolder; file is null on non-zero codes.
 */
package app.cloud.files.api;

import app.cloud.files.sync.remote.FileEntry;

public class FolderResult {
    public FileEntry file;
}
