/*
 * Declares what a response body offers: status, length, header values, text, an int read, a
 * stream, and copies to a stream or file.
 */
package app.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface Body {
	void close();

	long getContentLength();

	List<String> getValues(String header);

	InputStream openStream();

	long writeTo(OutputStream outputStream) throws IOException;

	String getText();

	int getStatus();

	int getLength();

	boolean isOpen();

	long writeToFile(File file) throws IOException;

	int readInt() throws IOException;
}
