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
}
