package com.duokan.kernel.epublib;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native book engine's resource stream: the engine reads a resource that the app
 * supplies (Callback.queryResource) through it.
 */
public interface DkeResourceStream extends Cloneable {
    DkeResourceStream clone();

    void close();

    long getLength();

    boolean isLowQuality();

    boolean isOpen();

    int read(ByteBuffer bytes, long size);
}
