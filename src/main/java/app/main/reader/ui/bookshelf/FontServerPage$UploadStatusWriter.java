/*
 * Writes an upload-status JSON object, built beforehand by serveUploadStatus, as a response body
 * when the entity is written, using a named charset and flushing without closing the stream.
 */
package app.main.reader.ui.bookshelf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.ContentProducer;
import org.json.JSONObject;

import app.reader.core.util.Strings;

class FontServerPage$UploadStatusWriter implements ContentProducer {
    final FontServerPage page;
    final JSONObject status;

    FontServerPage$UploadStatusWriter(FontServerPage fontServerPage, JSONObject info) {
        this.page = fontServerPage;
        this.status = info;
    }

    public void writeTo(OutputStream outStream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outStream, Strings.unpack(""));
        // toString gives compact JSON, e.g. an empty object when no upload matched.
        writer.write(this.status.toString());
        writer.flush();
    }
}
