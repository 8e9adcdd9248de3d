/*
 * Holds a comment note's text, line style, colour and an optional flag, and moves them through a
 * JSON tag: getTag writes them out and setTitle reads the same tag back, so the two must use
 * matching keys. Colour goes into the tag as a formatted string of its red, green and blue parts
 * and is rebuilt with Color.rgb on reading. The flag is an AutoPayEvent that can be set or
 * cleared. Only a set flag is written, and a tag without it clears the flag, so the cleared state
 * survives a round trip. copy duplicates the inherited fields together with these ones.
 */
package app.book.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.login.core.AppHolder;
import app.reader.common.event.AutoPayEvent;

public class CommentNote extends Note {
    private String text;
    private int lineStyle = 0;
    /**
     * Default colour, kept until setColor, setTitle or copy replaces it.
     */
    private int color = Color.rgb(0xed, 0x58, 0x00);
    /**
     * Starts from AppHolder's isAutoPay value at construction, so a fresh note's flag depends on
     * that state rather than on a fixed value.
     */
    private AutoPayEvent optionalFlag = new AutoPayEvent<Boolean>(AppHolder.get().isAutoPay());

    protected CommentNote() {
        super();
    }

    /**
     * Builds a tag holding only the text under one key; on JSONException it returns an empty
     * string instead of throwing.
     */
    public static String wrapText(String text) {
        try {
            JSONObject tag = new JSONObject();
            tag.put(Strings.decode(""), text);
            return tag.toString();
        } catch(JSONException e) {
            return "";
        }
    }
    @Override
    public AnnotationType getKind() {
        return AnnotationType.COMMENT;
    }
    public void setColor(int color) {
        this.color = color;
    }
    public void setOptionalFlag(boolean enable) {
        optionalFlag.set(enable);
    }
    // Reads text, line style, colour and the optional flag from the JSON tag
    @Override
    public void setTitle(String tag) {
        try {
            JSONObject jsonObject = new JSONObject(tag);
            // optString gives an empty string when the key is missing, so text is always replaced
            // here.
            text = jsonObject.optString(Strings.decode(""));
            // Line style is changed only when the key is present; otherwise it keeps its current
            // value, which is 0 for a new note.
            if(jsonObject.has(Strings.decode(""))) {
                lineStyle = jsonObject.optInt(Strings.decode(""));
            }
            // The colour string is split into parts and the first three are parsed. Fewer than
            // three parts or a non-numeric part throws, and the catch below then skips the flag
            // step, while text and line style keep their new values.
            String[] arr = jsonObject.optString(Strings.decode(""), Strings.decode("")).split(Strings.decode(""));
            color = Color.rgb(Integer.valueOf(arr[0]), Integer.valueOf(arr[1]), Integer.valueOf(arr[2]));
            if(jsonObject.has(Strings.decode(""))) {
                optionalFlag.set(jsonObject.getBoolean(Strings.decode("")));
            }
            else {
                // Clearing stops a flag set earlier, or taken from isAutoPay at construction, from
                // outliving a tag that has no flag.
                optionalFlag.clear();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void setText(String text) {
        this.text = text;
    }
    public int getLineStyle() {
        return lineStyle;
    }
    @Override
    public String getTag() {
        String tag = "";
        try {
            JSONObject tagJson = new JSONObject();
            tagJson.put(Strings.decode(""), text);
            tagJson.put(Strings.decode(""), lineStyle);
            // The formatted string must split back into three integers in setTitle, so this format
            // and that split go together.
            String colorString = String.format(Strings.decode(""), Color.red(color), Color.green(color), Color. blue(color));
            tagJson.put(Strings.decode(""), colorString);
            // A cleared flag is left out, and setTitle clears the flag again when it reads a tag
            // without the key.
            if(optionalFlag.isSet()) {
                tagJson.put(Strings.decode(""), optionalFlag.get());
            }
            return tagJson.toString();
        } catch(JSONException e) {
            tag = "";
        }
        // Only reached after a JSONException, so callers get an empty string rather than a partial
        // tag.
        return tag;
    }
    @Override
    public Note copy() {
        CommentNote commentNote = new CommentNote();
        commentNote.setLineStyle(getLineStyle());
        commentNote.setPosition(getPosition());
        commentNote.setCreatedAt(getCreatedAt());
        commentNote.setContent(getContentValue());
        commentNote.setUpdatedAt(getUpdatedAt());
        commentNote.setDeletedAt(getDeletedAt());
        commentNote.setEndPoint(getEndPoint());
        commentNote.setStartPoint(getStartPoint());
        commentNote.setColor(getColor());
        commentNote.setText(getText());
        commentNote.setComment(getComment());
        // The new note's flag was initialised from isAutoPay, so it has to be cleared explicitly
        // to copy an unset flag.
        if(getOptionalFlag().isSet()) {
            commentNote.setOptionalFlag((boolean)getOptionalFlag().get());
        }
        else {
            commentNote.getOptionalFlag().clear();
        }
        return commentNote;
    }
    /** A copy of the note, to be saved in its place (its text as the note keeps it, whatever the reader's characters). */
    public CommentNote copyWith(boolean chsToCht) {
        return (CommentNote) copy();
    }

    public String getText() {
        return text;
    }
    public int getColor() {
        return color;
    }
    public AutoPayEvent getOptionalFlag() {
        return optionalFlag;
    }
    public void setLineStyle(int style) {
        this.lineStyle = style;
    }
}
