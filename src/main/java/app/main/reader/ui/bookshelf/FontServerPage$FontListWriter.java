/*
 * Supplies the body of the font list response: when writeTo runs it asks the page for the JSON
 * text and writes it with a named charset.
 */
package app.main.reader.ui.bookshelf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.ContentProducer;

import app.reader.core.util.Strings;

class FontServerPage$FontListWriter implements ContentProducer {
    final FontServerPage page;

    FontServerPage$FontListWriter(FontServerPage fontServerPage) {
        this.page = fontServerPage;
    }

    public void writeTo(OutputStream outStream) throws IOException {
        // Flushed but not closed, so buffered text reaches the stream while the caller keeps
        // ownership of it.
        OutputStreamWriter writer = new OutputStreamWriter(outStream, Strings.unpack(""));
        writer.write(this.page.buildFontListJson());
        writer.flush();
    }
}
