/*
 * Base model for a reader annotation. It keeps the text content, a comment string, a numeric
 * position, creation, update and deletion times, and a start and end Anchor. The static factories
 * pick a subclass for an AnnotationType, stamp the times, and fill the comment with the given tag
 * or a random UUID. load fills the two anchors from a JSON array, using a parser that depends on
 * the BookType. toJson writes each anchor's getDestination() back into a two-element array, and
 * subclasses supply getKind and copy.
 */
package app.book.model;

import android.text.TextUtils;

import com.duokan.kernel.DkUtils;

import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.layout.page.Anchor;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FlowPosition;
import app.pdf.layout.page.PdfContainer;
import app.render.tiles.TilePageScheduler;
import app.render.tiles.TriplePosition;
import app.pdf.render.pagepair.BookProgressModel;
import app.pdf.render.pagepair.Offset;

public abstract class Note {
    private long position;
    private Anchor startPoint;
    private Anchor endPoint;
    private String content;
    private String comment;
    private long createdAt;
    private long updatedAt;
    private long deletedAt;

    protected Note() {
    }

    /**
     * Only BOOKMARK, COMMENT and IDEA map to a subclass. Any other type, or null, falls through
     * and returns null, so callers must check the result.
     */
    public static Note create(AnnotationType type, String title) {
        if (type == AnnotationType.BOOKMARK) {
            return createBookmark(title);
        } else if (type == AnnotationType.COMMENT) {
            return createComment(title);
        } else if (type == AnnotationType.IDEA) {
            return createIdea(title);
        }
        return null;
    }

    public static Note createIdea(String tag) {
        Note note = new SessionRecord();
        long updatedAt = System.currentTimeMillis();
        // shifted back by the default time zone's raw offset
        updatedAt -= TimeZone.getDefault().getRawOffset();
        // For example, in a zone with a raw offset of +8 hours, 28,800,000 ms are subtracted, and
        // daylight saving is not part of the raw offset. The update and deletion times both get
        // this same shifted value.
        note.setUpdatedAt(updatedAt);
        note.setDeletedAt(updatedAt);
        // A null or empty tag is replaced by a random UUID string, so the comment of a new note is
        // never empty.
        if (TextUtils.isEmpty(tag)) {
            tag = UUID.randomUUID().toString();
        }
        note.setComment(tag);
        return note;
    }

    public static Note createComment(String tag) {
        Note note = new CommentNote();
        // Each setter call reads the clock separately, so updatedAt and deletedAt may differ by a
        // millisecond. No time zone shift is applied here.
        note.setUpdatedAt(System.currentTimeMillis());
        note.setDeletedAt(System.currentTimeMillis());
        if (TextUtils.isEmpty(tag)) {
            tag = UUID.randomUUID().toString();
        }
        note.setComment(tag);
        return note;
    }

    public static Note createBookmark(String tag) {
        // Uses the same stamping and tag rule as createComment; only the subclass differs.
        Note note = new BookmarkAnnotation();
        note.setUpdatedAt(System.currentTimeMillis());
        note.setDeletedAt(System.currentTimeMillis());
        if (TextUtils.isEmpty(tag)) {
            tag = UUID.randomUUID().toString();
        }
        note.setComment(tag);
        return note;
    }

    /**
     * Returns the stored content unchanged, or passed through DkUtils.chs2chtText when
     * isTraditional is true.
     */
    public String getText(boolean isTraditional) {
        if (isTraditional) {
            return DkUtils.chs2chtText(getContentValue());
        } else {
            return getContentValue();
        }
    }

    public abstract AnnotationType getKind();

    public void setPosition(long position) {
        this.position = position;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStartPoint(Anchor point) {
        this.startPoint = point;
    }

    /**
     * A null or empty string resets both anchors to the zero position from the book type's own
     * factory. Otherwise element 0 of the array is parsed as the start anchor and element 1 as the
     * end anchor.
     */
    public void load(BookType type, String jsonArrayString) {
        if (TextUtils.isEmpty(jsonArrayString)) {
            switch (type) {
                case PDF:
                    startPoint = PdfContainer.newPosition(0, 0, 0);
                    endPoint = PdfContainer.newPosition(0, 0, 0);
                    break;
                case SBK:
                    startPoint = TilePageScheduler.createPosition(0, 0, 0);
                    endPoint = TilePageScheduler.createPosition(0, 0, 0);
                    break;
                case TXT:
                    startPoint = BookProgressModel.positionAt(0);
                    endPoint = BookProgressModel.positionAt(0);
                    break;
                case EPUB:
                    startPoint = EpubDocument.createPosition(0, 0, 0);
                    endPoint = EpubDocument.createPosition(0, 0, 0);
                    break;

                // Other book types leave both anchors unchanged.
                default:
                    break;
            }
        } else {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                // Both elements are read before any anchor is assigned. An array with fewer than
                // two objects therefore throws here and neither anchor changes.
                JSONObject startPointObject = jsonArray.getJSONObject(0);
                JSONObject endPointObject = jsonArray.getJSONObject(1);
                // A JSONException raised in this block is swallowed, and any anchor already
                // assigned before it keeps its new value.
                switch (type) {
                    case PDF:
                        startPoint = app.pdf.layout.page.BookItem.fromJson(startPointObject);
                        endPoint = app.pdf.layout.page.BookItem.fromJson(endPointObject);
                        break;
                    case SBK:
                        startPoint = TriplePosition.fromJson(startPointObject);
                        endPoint = TriplePosition.fromJson(endPointObject);
                        break;
                    case TXT:
                        startPoint = Offset.fromJson(startPointObject);
                        endPoint = Offset.fromJson(endPointObject);
                        break;
                    case EPUB:
                        startPoint = FlowPosition.fromJson(startPointObject);
                        endPoint = FlowPosition.fromJson(endPointObject);
                        break;

                    default:
                        break;
                }
            } catch (JSONException ignore) {
            }
        }

    }

    public long getPosition() {
        return this.position;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTag() {
        return "";
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setEndPoint(Anchor point) {
        this.endPoint = point;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Anchor getStartPoint() {
        return startPoint;
    }

    public void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Anchor getEndPoint() {
        return endPoint;
    }

    public String getContentValue() {
        return this.content;
    }

    public void setTitle(String tilte) {

    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public long getDeletedAt() {
        return this.deletedAt;
    }

    public abstract Note copy();

    public String getComment() {
        return this.comment;
    }

    /**
     * Writes each anchor's getDestination() at index 0 and 1, the layout that load reads. Any
     * exception, such as one from a null anchor, is printed, and the array is returned with
     * whatever was put before it.
     */
    public String toJson() {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(0, startPoint.getDestination());
            jsonArray.put(1, endPoint.getDestination());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
