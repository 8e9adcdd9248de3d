/*
 * Adapts a DkStream to InputStream by passing each read, skip, mark, reset, available and close
 * call straight to the wrapped stream. While the wrapper is open it holds a retain on the
 * CacheStorage it was given.
 */
package app.pdf.layout.page;

import com.duokan.kernel.DkStream;

import java.io.IOException;
import java.io.InputStream;

public class DocumentInputStream extends InputStream {

    private final DkStream stream;
    private final CacheStorage storage;

    public DocumentInputStream(CacheStorage cacheStorage, DkStream dkStream) {
        super();
        storage = cacheStorage;
        stream = dkStream;
        // This retain is paired with the release in close, so each instance has to be closed once
        // to give its hold back.
        storage.retain();
    }

    public long getLength() {
        return stream.length();
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public Object clone() {
        // The clone wraps a cloned DkStream and takes its own retain through the constructor, so
        // it needs its own close.
        return new DocumentInputStream(storage, (DkStream) this.stream.clone());
    }

    @Override
    public void close() {
        stream.close();
        storage.release();
    }

    @Override
    public void mark(int limit) {
        stream.mark(limit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return stream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return stream.read(buffer, offset, length);
    }

    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

}
