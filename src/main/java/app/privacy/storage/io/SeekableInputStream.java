/*
 * InputStream base adding position, end-of-stream test, seek and copy, where clone simply returns
 * copy so subclasses define duplication once.
 */
package app.privacy.storage.io;

import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream implements Cloneable {

    public abstract long position();

    public abstract boolean isEof();

    public abstract void seek(long offset);

    public abstract SeekableInputStream copy();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
