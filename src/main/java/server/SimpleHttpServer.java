/*
 * Runs a small HTTP server on HttpCore. start builds an HttpService from the given or default
 * parts, opens the server socket and launches a listener thread running acceptLoop. acceptLoop
 * binds each accepted socket to a ServerConnection and hands it to an executor task, which serves
 * requests until the client sends nothing for 200 ms or a request fails. A one-permit semaphore
 * keeps the listener from accepting again until the previous task has started. Open connections
 * sit in a concurrent queue, so stop can shut them down after closing the socket and joining the
 * listener.
 */
package server;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponseFactory;
import org.apache.http.client.protocol.ResponseProcessCookies;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpExpectationVerifier;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerResolver;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class SimpleHttpServer {
	/**
	 * The listener takes the permit before each accept and the task returns it on start, so no new
	 * socket is accepted while an earlier one still waits for an executor thread.
	 */
	final Semaphore permits = new Semaphore(1);
	//list of open connections.
	final ConcurrentLinkedQueue<ServerConnection> connections = new ConcurrentLinkedQueue<>();

	/**
	 * Static, so every server started without an executor shares it; being single-threaded, it
	 * serves one connection at a time.
	 */
	private final static ExecutorService defaultExecutor = Executors.newSingleThreadExecutor();
	private final int port;

	private Thread listenerThread = null;
	private ExecutorService executor = null;
	private ServerSocket serverSocket = null;

	public SimpleHttpServer(int port) {
		this.port = port;
	}

	final void acceptLoop(final HttpService httpService) {
		// Ends once stop closes the socket: accept throws, the exception is printed and this
		// condition fails.
		while (serverSocket != null && !serverSocket.isClosed()) {
			try {
				permits.acquire();
				
				final Socket socket = serverSocket.accept();
				final Executor executor = getExecutor();

				final ServerConnection connection = new ServerConnection(this);
				final BasicHttpContext context = new BasicHttpContext();

				connections.add(connection);

				// A failed bind is only printed; the task then finds the connection not open,
				// skips its loop and removes it from the queue.
				try {
					connection.bind(socket, httpService.getParams());
				} catch (Exception e) {
					e.printStackTrace();
				}

				executor.execute(new Runnable() {
					@Override
					public void run() {
						// Released as soon as the task runs, letting the listener accept the next
						// socket.
						permits.release();
						// Each pass serves one request, so a keep-alive client stays here while
						// its next request arrives within 200 ms.
						while (connection.isOpen()) {
							try {
								// synchronously handle requests until there is nothing to process.                         	
								httpService.handleRequest(connection, context);

								// check if the connection is done receiving requests, 
								// if so close the connection. 
								if (!connection.hasDataAvailable(200)) {
									connection.close();
								}
							} catch (final Throwable ex) {
								// Any failure, an Error included, ends this connection; closing it
								// makes the loop exit instead of retrying.
								ex.printStackTrace();
								try {
									if (connection.isOpen()) {
										connection.close();
									}
								} catch (Exception e) {
									// ignored, the connection is dropped anyway
								}
							}
						}
						// Removed only after the loop ends, so stop still reaches connections in
						// the middle of a request.
						connections.remove(connection);
					}
				});

			} catch (Exception e) {
				// Covers an interrupted acquire, a failed accept and a rejected execute; the loop
				// goes on while the socket stays open.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Replaces each null argument with a default: the listed response interceptors, the default
	 * reuse strategy and response factory, and empty params. The resolver and verifier are set as
	 * given.
	 */
	private HttpService createService(HttpProcessor processor, ConnectionReuseStrategy strategy,
			HttpResponseFactory responseFactory, HttpRequestHandlerResolver handlerResolver,
			HttpExpectationVerifier expectVerifier, HttpParams params) {

		HttpProcessor requestProcessor = processor;
		if (processor == null) {
			final BasicHttpProcessor basicRequestProcessor = new BasicHttpProcessor();
			
			basicRequestProcessor.addInterceptor(new ResponseDate());
			basicRequestProcessor.addInterceptor(new ResponseServer());
			basicRequestProcessor.addInterceptor(new ResponseContent());
			basicRequestProcessor.addInterceptor(new ResponseConnControl());
			basicRequestProcessor.addInterceptor(new ResponseProcessCookies());
			
			requestProcessor = basicRequestProcessor;
		}
		
		ConnectionReuseStrategy requestStrategy = strategy;
		if(requestStrategy == null){
			requestStrategy = new DefaultConnectionReuseStrategy();
		}

		HttpResponseFactory requestFactory = responseFactory;
		if(requestFactory == null){
			requestFactory = new DefaultHttpResponseFactory();
		}

		HttpParams requestParams = params;
		if(requestParams == null){
			requestParams = new BasicHttpParams();
		}

		// Set up the HTTP service
		final HttpService httpService = new HttpService(
				requestProcessor,
				requestStrategy,
				requestFactory);
		
		httpService.setHandlerResolver(handlerResolver);
		httpService.setExpectationVerifier(expectVerifier);
		httpService.setParams(requestParams);

		return httpService;
	}
	
	private Executor getExecutor() {
		return executor == null ? defaultExecutor : executor;
	}

	public final int getPort() {
		return port;
	}

	/**
	 * Returns false if already started or if the port cannot be bound; a null executor selects the
	 * shared default.
	 */
	public final boolean start(ExecutorService executor, ConnectionReuseStrategy strategy,
			HttpProcessor processor,
			HttpResponseFactory responseFactory, HttpRequestHandlerResolver handlerResolver,
			HttpExpectationVerifier expectVerifier, HttpParams params) {
		// the server can only be started once.
		assert listenerThread == null;
		// With assertions disabled, this check alone blocks a second start.
		if (listenerThread != null) {
			return false;
		}
		
		this.executor = executor;
		
		final HttpService httpService = createService(
				processor, strategy, responseFactory, 
				handlerResolver, expectVerifier, params);

		try {
			serverSocket = new ServerSocket(port);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// acceptLoop runs on its own thread so start returns at once.
		listenerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop(httpService);
			}
		});
		listenerThread.start();

		return true;
	}

	public final void stop() {
		// Does nothing when start never opened a socket.
		if (serverSocket != null) {
			try {
				serverSocket.close();
				listenerThread.join(); //should return almost immediately since the server socket is closed.
				//don't wait indefinitely for processing on the executor.
				if (executor != null) {
					executor.shutdownNow();
				}
				// Shutting a connection down closes its socket, so a task blocked reading a
				// request fails and leaves its loop.
				for(ServerConnection sc : connections){
					sc.shutdown();
				}
				// the shared default executor is not ours to shut down
				while(executor != null && !executor.awaitTermination(1000, TimeUnit.MILLISECONDS)){
					// wait until all running tasks have finished
				}
			} catch (Exception e) {
				// Also reached if join is interrupted, which skips the remaining steps.
				e.printStackTrace();
			}
		}
	}
}
