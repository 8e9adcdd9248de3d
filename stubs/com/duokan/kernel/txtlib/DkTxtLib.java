package com.duokan.kernel.txtlib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine's TXT library. The engine is not rebuilt: a document is its file's
 * bytes, read when it is opened (as UTF-8 text, see {@link DktBook}); fonts are only noted.
 */
public class DkTxtLib {
    private static final Map<Long, byte[]> documents = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    public void initialize(String kernelDirectory) {
    }

    /** Reads the file; a handle for the opened document, or 0 where the file cannot be read. */
    public long openDocument(String path, String tempDirectory) {
        byte[] content;
        try {
            content = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return 0L;
        }
        long handle = lastHandle.incrementAndGet();
        documents.put(handle, content);
        return handle;
    }

    /** The bytes of an opened document (none for an unknown handle). */
    static byte[] contentOf(long handle) {
        byte[] content = documents.get(handle);
        return content == null ? new byte[0] : content;
    }

    static void closeDocument(long handle) {
        documents.remove(handle);
    }

    public void registerFont(String name, String path) {
    }

    public void setDefaultFont(String font, int charset) {
    }

    public void setBackupFont(String font) {
    }

    public void setUseBookStyle(boolean useBookStyle) {
    }

    /** Whether pages are drawn in traditional characters; nothing is drawn, so it is only noted. */
    public void setChsToCht(boolean convert) {
    }
}
