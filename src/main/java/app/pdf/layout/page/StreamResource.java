package app.pdf.layout.page;

import java.io.InputStream;

/**
 * Describes a resource to be opened.
 */
public class StreamResource {

	public String name = "";
	public InputStream stream = null;
	public String mimeType = "";
	public int size = 0;

}
