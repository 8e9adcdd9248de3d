package app.privacy.storage.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A cache's data file opened in one mode, shared by the handles that read or write it: the thread
 * that owns it for the current seek-and-copy, and how many handles hold it.
 */
class FileStore extends RandomAccessFile {
    /**
     * Being atomic, the owning thread can be set and read from several threads without a lock.
     */
    public final AtomicReference<Thread> owner = new AtomicReference<>();
    /**
     * This is a plain int, so changes from several threads need a lock held in common.
     */
    public int refCount = 0;

    /**
     * The mode is that of RandomAccessFile, for example "r" or "rw".
     */
    public FileStore(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }
}
