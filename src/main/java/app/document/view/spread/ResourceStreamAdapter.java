/*
 * Presents a Cursor2 as a native resource stream by forwarding each call. clone wraps a copy,
 * close rewinds, and the length is the cursor position. Low quality means empty, open means more
 * to read, and read fills the ByteBuffer up to bufSize.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeResourceStream;

import java.nio.ByteBuffer;

class ResourceStreamAdapter implements DkeResourceStream {

    private final Cursor2 source;

    public ResourceStreamAdapter(Cursor2 source) {
        this.source = source;
    }

    @Override
    public DkeResourceStream clone() {
        return new ResourceStreamAdapter(source.copy());
    }

    @Override
    public void close() {
        source.rewind();
    }

    @Override
    public long getLength() {
        return source.getPosition();
    }

    @Override
    public boolean isLowQuality() {
        return source.isEmpty();
    }

    @Override
    public boolean isOpen() {
        return source.hasMore();
    }

    @Override
    public int read(ByteBuffer bytes, long bufSize) {
        return source.read(bytes, bufSize);
    }

}
