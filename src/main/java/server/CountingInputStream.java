package server;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

import app.reader.core.util.Strings;

/**
 * An {@link InputStream} that counts the number of bytes read and throws if the
 * stream ends before the content length was reached.
 *
 */
public class CountingInputStream extends InputStream {
	private final InputStream content;
	private final long contentLength;

	private long bytesRead = 0;

	public CountingInputStream(HttpEntity entity) throws IllegalStateException, IOException {
		content = entity.getContent();
		contentLength = entity.getContentLength();		
	}

	public long getContentLength() {
		return contentLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		return content.available();
	}

	public long getBytesRead() {
		return bytesRead;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		content.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readlimit) {
		content.mark(readlimit);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return content.markSupported();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		int result = content.read();

		if (result >= 0) {
			bytesRead += 1;
		} else if (bytesRead < contentLength) {
			throw new IOException(String.format(Strings.get(""),
					bytesRead, contentLength));
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int bytes = content.read(buffer, offset, byteCount);

		if (bytes >= 0) {
			bytesRead += bytes;
		} else if (bytesRead < contentLength) {
			throw new IOException(String.format(Strings.get(""),
					bytesRead, contentLength));
		}

		return bytes;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.io.InputStream#reset()
	 */
	@Override
	synchronized public void reset() throws IOException {
		content.reset();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long byteCount) throws IOException {
		long skipped = content.skip(byteCount);
		bytesRead += skipped;
		return skipped;
	}
}
