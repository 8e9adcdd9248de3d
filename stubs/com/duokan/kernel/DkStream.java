package com.duokan.kernel;

/**
 * Stand-in for the native book engine's data stream; with no engine behind it the stream is
 * empty.
 */
public class DkStream implements Cloneable {

    public long length() {
        return 0L;
    }

    public int available() {
        return 0;
    }

    public void close() {
    }

    public void mark(int limit) {
    }

    public boolean markSupported() {
        return false;
    }

    public int read() {
        return -1;
    }

    public int read(byte[] buffer) {
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) {
        return -1;
    }

    public void reset() {
    }

    public long skip(long count) {
        return 0L;
    }

    @Override
    public Object clone() {
        return new DkStream();
    }
}
