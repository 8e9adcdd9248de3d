/*
 * Contract exposing a file, its size, related structures, and flush and clear steps.
 */
package app.pdf.layout.page;

import java.io.File;

public interface LoadCallback {
	OutlineTree getMeta();

	File getFile();

	BookContext getIndex();

	PageMap getLog();

	long getSize();

	void flush();

	void clear();
}
