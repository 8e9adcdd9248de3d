package app.main.reader.domain.api;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import app.api.book.BaseApi;
import app.book.model.DownloadRecordTags;
import app.cloud.books.NoteEntry;
import app.http.HttpResponse;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.reader.core.util.Strings;

/**
 * The cloud's keeping of a book's reading progress and notes: the book's entry (an XML document)
 * is fetched and saved by the book's cloud id; added and removed notes are pushed as JSON.
 */
public class CloudBookApi extends BaseApi {
    public CloudBookApi(SessionTask session, Account2 account) {
        super(session, account);
    }

    /** The book's entry (its reading progress); the value is the entry's XML element. */
    public ValueHolder fetchBook(String cloudId, boolean isDuokanBook) throws Exception {
        // Parameters follow the URL as name, value pairs; the flag is sent as "1" or "0".
        return readXml(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), cloudId, Strings.decode(""), isDuokanBook ? "1" : "0")));
    }

    public ValueHolder saveProgress(String cloudId, String bookName, boolean isDuokanBook, int progress, int time,
                                    int count, DownloadRecordTags tags, JSONObject json) throws Exception {
        // tags goes as its String.valueOf text and json as its toString text.
        return readXml(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), cloudId, Strings.decode(""), bookName, Strings.decode(""), isDuokanBook ? "1" : "0",
                Strings.decode(""), String.valueOf(progress), Strings.decode(""), String.valueOf(time),
                Strings.decode(""), String.valueOf(count), Strings.decode(""), String.valueOf(tags),
                Strings.decode(""), json.toString())));
    }

    /** The book's notes newer than the version (code 7: the cloud has newer ones; 8: none kept). */
    public ValueHolder fetchAnnotations(String cloudId, boolean isDuokanBook, long version) throws Exception {
        // The outcomes 7 and 8 come back as the status code, not as exceptions, so callers must
        // check it.
        return readXml(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), cloudId, Strings.decode(""), isDuokanBook ? "1" : "0",
                Strings.decode(""), String.valueOf(version))));
    }

    /** Saves the book's notes over the version kept (code 7: the cloud has a newer one). */
    public ValueHolder saveAnnotations(String cloudId, String bookName, boolean isDuokanBook, Element notes, long version) throws Exception {
        StringWriter xml = new StringWriter();
        // The notes element is serialised to XML text with a default transformer before it is
        // sent.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(notes), new StreamResult(xml));
        return readXml(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), cloudId, Strings.decode(""), bookName, Strings.decode(""), isDuokanBook ? "1" : "0",
                Strings.decode(""), xml.toString(), Strings.decode(""), String.valueOf(version))));
    }

    /** Pushes the notes added and removed; the value is the book's entry as the cloud now keeps it. */
    public ValueHolder pushAnnotations(NoteEntry note, String json) throws Exception {
        ValueHolder xml = readXml(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), note.getCloudId(), Strings.decode(""), json)));
        ValueHolder<NoteEntry> result = new ValueHolder<>();
        result.statusCode = xml.statusCode;
        result.reason = xml.reason;
        // value is set only on code 0; on any other code callers have only the code and reason.
        if (xml.statusCode == 0) {
            // The new entry keeps the note's own cloud version, with the answer's root element as
            // its content.
            result.value = new NoteEntry(note.getIsDuokanBook(), note.getBookName(), (Node) xml.value, note.getCloudVersion());
        }
        return result;
    }

    /**
     * Orders the bought book's file for this device: where to download it, its revision and MD5 and
     * its DRM certificate (for this device's id).
     */
    public ValueHolder order(String bookUuid, String deviceId) throws Exception {
        JSONObject json = parseJson(execute(createPostRequest(true, getBaseUrl() + Strings.decode(""),
                Strings.decode(""), bookUuid, Strings.decode(""), deviceId)));
        ValueHolder<app.cloud.books.BookResponse> result = new ValueHolder<>();
        // getInt throws if the answer has no code; the other fields use opt and come back empty or
        // 0 when missing.
        result.statusCode = json.getInt(Strings.decode(""));
        result.reason = json.optString(Strings.decode(""));
        if (result.statusCode == 0) {
            // The two certificate parts arrive Base64-encoded and are decoded before the
            // certification is built.
            app.api.book.BookCertification certification = new app.api.book.BookCertification(
                    android.util.Base64.decode(json.optString(Strings.decode("")), android.util.Base64.DEFAULT),
                    android.util.Base64.decode(json.optString(Strings.decode("")), android.util.Base64.DEFAULT),
                    json.optInt(Strings.decode("")));
            result.value = new app.cloud.books.BookResponse(json.optString(Strings.decode("")),
                    json.optString(Strings.decode("")), json.optString(Strings.decode("")), certification);
        }
        return result;
    }

    /** The answer's XML document: its code and message (attributes of the root) and its root element. */
    private ValueHolder readXml(HttpResponse response) throws Exception {
        String body = readBody(response, Strings.decode(""));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body))).getDocumentElement();
        ValueHolder<Node> result = new ValueHolder<>();
        String code = root.getAttribute(Strings.decode(""));
        // A missing code attribute counts as success (0); a code that is not a number throws
        // NumberFormatException.
        result.statusCode = code.isEmpty() ? 0 : Integer.parseInt(code);
        result.reason = root.getAttribute(Strings.decode(""));
        // The root is kept even on an error code, so callers can read more from it.
        result.value = root;
        return result;
    }
}
