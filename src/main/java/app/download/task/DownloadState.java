/*
 * Mutable record for one download, shared by a task and helpers such as AbortRunnable. It holds
 * the worker thread, the cancel flag, the HTTP request, response and context, and the read buffer,
 * stream, offsets and byte count.
 */
package app.download.task;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

class DownloadState {
	public Thread worker = null;
	public ExtraFields item;
	public boolean cancelled = false;
	public HttpGet request = null;
	public HttpResponse response = null;
	public HttpContext context = null;
	public byte[] buffer = null;
	public InputStream stream = null;
	public int readOffset = 0, bufferLength = 0;
	public long bytesDownloaded = 0;
}
