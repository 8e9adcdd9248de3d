package app.cloud.books;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

import app.main.reader.common.xml.Parser;
import app.reader.core.util.Strings;

/**
 * A note on a book as the cloud keeps it: its id, the passage (from its start point to its end
 * point; a bookmark has no end), the passage's text, its colour, the reader's note and when it was
 * made and last changed.
 */
public class NoteAnnotation {
    private final String cloudId;
    private final String bookId;
    private final String sample;
    private final long color;
    private final Date createTime;
    private final Date modifyTime;
    private final PointLong startPos;
    private final PointLong endPos;
    private final String noteText;

    public NoteAnnotation(String cloudId, String bookId, String sample, long color, Date createTime, Date modifyTime,
                          PointLong startPos, PointLong endPos, String noteText) {
        this.cloudId = cloudId;
        this.bookId = bookId;
        this.sample = sample;
        this.color = color;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.startPos = startPos;
        this.endPos = endPos;
        this.noteText = noteText;
    }

    /** The note in the cloud's XML element (the book's id and name given). */
    public NoteAnnotation(String bookId, String bookName, Node node, long version) throws DOMException, ParseException {
        // Reads the note's own cloud id from the node. The book id is the one passed in. Times
        // come in seconds and become milliseconds for Date, e.g. 1,500,000,000 s becomes
        // 1,500,000,000,000 ms. The 1000L keeps the product in long.
        this(Parser.readString(node, Strings.decode("")), bookId, Parser.readString(node, Strings.decode("")),
                Parser.readLong(node, Strings.decode("")),
                new Date(Parser.readLong(node, Strings.decode("")) * 1000L),
                new Date(Parser.readLong(node, Strings.decode("")) * 1000L),
                readPoint(Parser.findNode(node, Strings.decode(""))), readPoint(Parser.findNode(node, Strings.decode(""))),
                Parser.readString(node, Strings.decode("")));
    }

    /**
     * A missing point element gives a null point, as for the end of a bookmark.
     */
    private static PointLong readPoint(Node node) {
        if (node == null) {
            return null;
        }
        // Reads chapter, paragraph and atom, in the order of PointLong's constructor.
        return new PointLong(Parser.readLong(node, Strings.decode("")), Parser.readLong(node, Strings.decode("")),
                Parser.readLong(node, Strings.decode("")));
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getBookId() {
        return bookId;
    }

    public String getSample() {
        return sample;
    }

    public long getColor() {
        return color;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public PointLong getStartPos() {
        return startPos;
    }

    public PointLong getEndPos() {
        return endPos;
    }

    public String getNoteText() {
        return noteText;
    }

    /** Whether this one was changed after the other. */
    public boolean isNewerThan(NoteAnnotation other) {
        // A note with no modify time is never newer. One with a time is newer than one without.
        // Equal times do not count as newer.
        return modifyTime != null && (other.modifyTime == null || modifyTime.after(other.modifyTime));
    }

    /** The note as the cloud's JSON: its own fields, then those of its kind. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(Strings.decode(""), cloudId);
        // Modify time goes out in whole seconds: milliseconds divided by 1000, with the remainder
        // dropped. An unset time goes out as 0.
        json.put(Strings.decode(""), modifyTime == null ? 0 : modifyTime.getTime() / 1000L);
        // Kinds of note add their own fields after the id and time by overriding fillJsonObject.
        fillJsonObject(json);
        return json;
    }

    /**
     * Kinds of note, such as OrderRecord, override this to write their own fields.
     */
    protected void fillJsonObject(JSONObject jsonObject) throws JSONException {
        jsonObject.put(Strings.decode(""), sample);
        jsonObject.put(Strings.decode(""), noteText);
        jsonObject.put(Strings.decode(""), color);
    }

    /**
     * Writes the note as attributes of the given node; the time is again in seconds, and 0 when
     * unset. The start and end points are not written here.
     */
    protected void fillXmlNode(Node node) {
        Parser.setAttribute(node, Strings.decode(""), cloudId);
        Parser.setAttribute(node, Strings.decode(""), sample);
        Parser.setAttribute(node, Strings.decode(""), noteText);
        Parser.setAttribute(node, Strings.decode(""), String.valueOf(color));
        Parser.setAttribute(node, Strings.decode(""), String.valueOf(modifyTime == null ? 0 : modifyTime.getTime() / 1000L));
    }
}
