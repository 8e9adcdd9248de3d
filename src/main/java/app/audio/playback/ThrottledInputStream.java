/*
 * Wraps a stream so that bulk reads wait for enough buffered data before reading. A read waits,
 * 200 ms at a time, until the source has enough bytes for the request or for what is left of
 * total, or the request is cancelled. Single-byte reads, marks, resets and closes pass straight
 * through to the source.
 */
package app.audio.playback;

import java.io.IOException;
import java.io.InputStream;

import app.reader.common.concurrent.Threads;

class ThrottledInputStream extends InputStream {

	private final DownloadRequest stopSignal;
	private long remaining;
	private final long total;
	final InputStream source;

	public ThrottledInputStream(DownloadRequest stopSignal, long total, InputStream source) {
		this.stopSignal = stopSignal;
		this.remaining = total;
		this.total = total;
		this.source = source;
	}

	public int available() throws IOException {
		return source.available();
	}

	public void close() throws IOException {
		source.close();
	}

	public void mark(int readlimit) {
		source.mark(readlimit);
	}

	public boolean markSupported() {
		return source.markSupported();
	}

	public int read() throws IOException {
		return source.read();
	}

	public int read(byte[] b) throws IOException {
		// Waiting is skipped when the source already holds at least the whole total.
		if (source.available() < total) {
			// Example: total 1000 with remaining 300 and a 512-byte buffer waits only until 300
			// bytes are available.
			while (source.available() < b.length && source.available() < remaining && !stopSignal.isCancelled()) {
				Threads.sleep(200L);
			}
		}
		int read = source.read(b);
		// Remaining shrinks by each read so later waits ask only for what is still due.
		remaining -= read;
		return read;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (source.available() < total) {
			while (source.available() < len && source.available() < remaining && !stopSignal.isCancelled()) {
				Threads.sleep(200L);
			}
		}
		int read = source.read(b, off, len);
		remaining -= read;
		return read;
	}

	public void reset() throws IOException {
		source.reset();
	}

	public long skip(long n) throws IOException {
		long skip = source.skip(n);
		// Skipped bytes also count against remaining.
		remaining -= skip;
		return skip;
	}
}
