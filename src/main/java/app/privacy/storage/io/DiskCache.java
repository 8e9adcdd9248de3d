/*
 * Declares a key-addressed on-disk cache. Entries can be opened for reading as seekable snapshots
 * or for writing through editors. They can also be renamed, checked, touched with a size, and
 * removed by key prefix. The default readString reads a whole snapshot as UTF-8 text.
 */
package app.privacy.storage.io;

import java.io.IOException;

public interface DiskCache {
    public boolean renameEntry(String oldKey, String newKey);
    public String getFileName(String key);
    public void touch(String key, long fileSize) throws IOException;
    public SeekableInputStream openSnapshot(String key) throws IOException;
    public CloneableOutputStream openEditor(String key) throws IOException;
    public void open();
    public void flush2();
    public void close2();
    public boolean remove(String keyPrefix);
    public boolean exists(String key);
    public boolean add(String snippetId, String source);
    public void put(String snippetId, String snippetType, String content) throws IOException;

    /** The entry's content as UTF-8 text, or null where it cannot be read. */
    default String readString(String key) {
        SeekableInputStream in = null;
        try {
            in = openSnapshot(key);
            return new String(IoUtils.readAllBytes(in), java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any IOException from opening or reading becomes null, so callers get no exception.
            // The finally block still runs the close helper.
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
