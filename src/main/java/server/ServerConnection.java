/*
 * Extends the HttpCore server connection to keep the session input buffer handed to init, so the
 * server can poll for pending request bytes with a timeout. Any IOException while polling is
 * reported as no data. hasDataAvailable needs init to have stored the buffer first.
 */
package server;

import java.io.IOException;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.HttpParams;

class ServerConnection extends DefaultHttpServerConnection {
	final SimpleHttpServer server;
	private SessionInputBuffer inputBuffer = null;

	ServerConnection(SimpleHttpServer server) {
		super();
		this.server = server;
	}

	public boolean hasDataAvailable(int timeoutMillis) {
		try {
			return inputBuffer.isDataAvailable(timeoutMillis);
		} catch (IOException e) {
			return false;
		}
	}

	// keeps the input buffer so that pending data can be checked later
	@Override
	protected void init(SessionInputBuffer inbuffer,
						final SessionOutputBuffer outbuffer,
						final HttpParams params) {
		inputBuffer = inbuffer;
		super.init(inbuffer, outbuffer, params);
	}
}
