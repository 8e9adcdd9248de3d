/*
 * Holds one book's cloud notes and reading progress, built either from plain values or from an XML
 * element, and writes them back out as JSON or XML. The XML constructor reads the book's id and
 * revision, an optional progress point and a list of child elements, each of which becomes a
 * NoteAnnotation or an OrderRecord. merge combines this entry with the server's into a new entry
 * and leaves both inputs unchanged. The fill methods write the progress, the annotations, or the
 * added and removed notes into objects that the caller supplies.
 */
package app.cloud.books;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.main.reader.common.xml.Parser;
import app.reader.core.util.Strings;

/**
 * A book's notes and reading progress as the cloud keeps them: the book (by its cloud id, whether it
 * is one of the store's, its name and revision), the version of its notes in the cloud, the point
 * read to and the notes.
 */
public class NoteEntry {
    private final boolean isDuokanBook;
    private final String bookName;
    private final String cloudId;
    private final String bookRevision;
    /**
     * These three fields can change after construction. annotations is never null: the field
     * default, the setter, merge and the XML constructor all give an array.
     */
    private long cloudVersion;
    private PointLong readingProgress;
    private NoteAnnotation[] annotations = new NoteAnnotation[0];

    public NoteEntry(boolean isDuokanBook, String bookName, String cloudId, String bookRevision, long cloudVersion) {
        this.isDuokanBook = isDuokanBook;
        this.bookName = bookName;
        this.cloudId = cloudId;
        this.bookRevision = bookRevision;
        this.cloudVersion = cloudVersion;
    }

    /** The book's entry in the cloud's XML answer, at the version given. */
    public NoteEntry(boolean isDuokanBook, String bookName, Node node, long version) throws Exception {
        // The version argument becomes cloudVersion. The cloud id and the revision are read from
        // the same node.
        this(isDuokanBook, bookName, Parser.readString(node, Strings.decode("")), Parser.readString(node, Strings.decode("")), version);
        Node progress = Parser.findNode(node, Strings.decode(""));
        // Progress is optional. If it is absent, readingProgress stays null and
        // fillJsonObjectWithReadingProgress writes nothing.
        if (progress != null) {
            readingProgress = new PointLong(Parser.readLong(progress, Strings.decode("")),
                    Parser.readLong(progress, Strings.decode("")), Parser.readLong(progress, Strings.decode("")));
        }
        Node list = Parser.findNode(node, Strings.decode(""));
        ArrayList<NoteAnnotation> notes = new ArrayList<>();
        // If the list node is missing, the loop does not run and annotations ends up as an empty
        // array.
        NodeList children = list == null ? null : list.getChildNodes();
        for (int i = 0; children != null && i < children.getLength(); i++) {
            Node child = children.item(i);
            // getChildNodes also returns text and comment nodes, such as whitespace between
            // elements, so only elements are parsed.
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            boolean bookmark = Strings.decode("").equals(Parser.readString(child, Strings.decode("")));
            // Each child's type is chosen by one string it carries. OrderRecord is built with the
            // same arguments and is stored as a NoteAnnotation. The entry's cloudId is passed as
            // the note's book id.
            notes.add(bookmark ? new OrderRecord(cloudId, bookName, child, version) : new NoteAnnotation(cloudId, bookName, child, version));
        }
        annotations = notes.toArray(new NoteAnnotation[0]);
    }

    public boolean getIsDuokanBook() {
        return isDuokanBook;
    }

    public String getBookName() {
        return bookName;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getBookRevision() {
        return bookRevision;
    }

    public long getCloudVersion() {
        return cloudVersion;
    }

    public void setCloudVersion(long cloudVersion) {
        this.cloudVersion = cloudVersion;
    }

    public PointLong getReadingProgress() {
        return readingProgress;
    }

    public void setReadingProgress(PointLong readingProgress) {
        this.readingProgress = readingProgress;
    }

    public NoteAnnotation[] getAnnotations() {
        return annotations;
    }

    public void setAnnotations(NoteAnnotation[] annotations) {
        this.annotations = annotations == null ? new NoteAnnotation[0] : annotations;
    }

    /**
     * This entry merged with the other (the server's): the notes of both, one per cloud id, the
     * later changed one where both have it; the other's reading point where it has one; the higher
     * cloud version.
     */
    public NoteEntry merge(NoteEntry other) {
        // The higher version wins: a local 5 and a server 7 give 7.
        NoteEntry merged = new NoteEntry(isDuokanBook, bookName, cloudId, bookRevision, Math.max(cloudVersion, other.cloudVersion));
        // The server's point is kept whenever it has one, even if the local point is further on.
        merged.readingProgress = other.readingProgress != null ? other.readingProgress : readingProgress;
        // The map keeps this entry's notes in their order, and ids new from the other entry go at
        // the end. If one array repeats an id, its last note wins.
        LinkedHashMap<String, NoteAnnotation> notes = new LinkedHashMap<>();
        for (NoteAnnotation note : annotations) {
            notes.put(note.getCloudId(), note);
        }
        for (NoteAnnotation note : other.annotations) {
            NoteAnnotation mine = notes.get(note.getCloudId());
            // Ties keep the local note. A local note modified at 100s and a server note at 120s
            // keep the server's. A server note with a null modify time never replaces a local one.
            if (mine == null || note.isNewerThan(mine)) {
                notes.put(note.getCloudId(), note);
            }
        }
        merged.annotations = notes.values().toArray(new NoteAnnotation[0]);
        return merged;
    }

    public void fillJsonObjectWithReadingProgress(JSONObject json) throws JSONException {
        if (readingProgress == null) {
            return;
        }
        // The point is written as a three-element array in the order chapter, para, atom.
        json.put(Strings.decode(""), new JSONArray().put(readingProgress.chapter).put(readingProgress.para).put(readingProgress.atom));
    }

    public void fillXmlNodeWithAnnotations(Element element) {
        for (NoteAnnotation note : annotations) {
            // Each note's element takes the parent element's own tag name and is nested inside it.
            Element child = element.getOwnerDocument().createElement(element.getNodeName());
            note.fillXmlNode(child);
            element.appendChild(child);
        }
    }

    /** The notes added (in full) and removed (by cloud id), as the cloud's JSON. */
    public void fillJsonObjectWithAnnotations(JSONObject json, NoteAnnotation[] added, String[] removedIds) throws JSONException {
        JSONArray addedJson = new JSONArray();
        // A null added or removedIds array gives an empty JSON array, so both keys are always
        // written.
        for (int i = 0; added != null && i < added.length; i++) {
            addedJson.put(added[i].toJson());
        }
        JSONArray removedJson = new JSONArray();
        for (int i = 0; removedIds != null && i < removedIds.length; i++) {
            removedJson.put(removedIds[i]);
        }
        json.put(Strings.decode(""), cloudId);
        json.put(Strings.decode(""), addedJson);
        json.put(Strings.decode(""), removedJson);
    }
}
