package app.main.reader.ui.bookshelf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.http.entity.ContentProducer;

import app.reader.core.util.Strings;

class FontServerPage$FontListWriter implements ContentProducer {
    final FontServerPage this$0;

    FontServerPage$FontListWriter(FontServerPage fontServerPage) {
        this.this$0 = fontServerPage;
    }

    public void writeTo(OutputStream outStream) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(outStream, Strings.unpack(""));
        writer.write(this.this$0.buildFontListJson());
        writer.flush();
    }
}
