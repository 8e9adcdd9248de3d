/*
 * Runs one HTTP GET per transfer with the given DefaultHttpClient and streams the body into the
 * target file in 64 KiB reads. It keeps item's position and length current so that the owner can
 * save them. The per-request objects sit in a DownloadState, which is published before the request
 * goes out so that cancel can reach it.
 */
package app.download.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Fetches a download over HTTP with the given client, going on from the bytes already in the file
 * (a range request) where the item says so; a cancel aborts the request from another thread.
 */
class HttpDownloadTask extends DownloadTask2 {
	private final DefaultHttpClient httpClient;
	private volatile DownloadState state = null;

	HttpDownloadTask(long entryId, Context context, SQLiteDatabase db, TaskListener2 listener,
			File cacheDir, DefaultHttpClient httpClient) {
		super(entryId, context, db, listener, cacheDir);
		this.httpClient = httpClient;
	}

	@Override
	protected void transfer(String url, File target, PointLong item) throws IOException {
		DownloadState state = new DownloadState();
		state.worker = Thread.currentThread();
		state.item = item instanceof ExtraFields ? (ExtraFields) item : null;
		state.request = new HttpGet(url);
		state.context = new BasicHttpContext();
		// Resumes only when the file on disk is exactly as long as the saved position. A 1000-byte
		// file with position 1000 asks for bytes=1000-, while an 800-byte file with position 1000
		// starts from 0.
		long offset = target.exists() && target.length() == item.position ? item.position : 0;
		if (offset > 0) {
			state.request.addHeader("Range", "bytes=" + offset + "-");
		}
		// Publishing the state before this check closes the gap: a cancel before it only sets the
		// flag and returns here, and a cancel after it finds the state to abort.
		this.state = state;
		if (cancelled) {
			return;
		}
		state.response = httpClient.execute(state.request, state.context);
		int code = state.response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {
			state.request.abort();
			throw new IOException("HTTP " + code);
		}
		// Only a 206 answer appends; a 200 answer to a range request rewrites the file from the
		// start.
		boolean append = code == HttpStatus.SC_PARTIAL_CONTENT;
		state.bytesDownloaded = append ? offset : 0;
		long contentLength = state.response.getEntity().getContentLength();
		// With offset 1000 and 500 bytes left, length becomes 1500; an unknown content length
		// stays -1.
		item.length = contentLength < 0 ? -1 : state.bytesDownloaded + contentLength;
		File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		state.buffer = new byte[64 * 1024];
		state.stream = state.response.getEntity().getContent();
		try (OutputStream out = new FileOutputStream(target, append)) {
			while (!cancelled) {
				state.bufferLength = state.stream.read(state.buffer, state.readOffset, state.buffer.length);
				if (state.bufferLength < 0) {
					break;
				}
				out.write(state.buffer, state.readOffset, state.bufferLength);
				state.bytesDownloaded += state.bufferLength;
				item.position = state.bytesDownloaded;
				listener.onProgress(this, item.position, item.length);
			}
		} finally {
			state.stream.close();
		}
		// A stream that ends before the known length without a cancel, say at 1400 of 1500 bytes,
		// fails the run.
		if (!cancelled && item.length >= 0 && item.position != item.length) {
			throw new IOException("short download");
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		DownloadState state = this.state;
		if (state != null) {
			state.cancelled = true;
			new Thread(new AbortRunnable(this, state)).start();
		}
	}
}
