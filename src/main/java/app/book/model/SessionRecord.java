/*
 * Represents a reading session as a Note of kind IDEA. It adds a label, a finished flag and a note
 * text, which it packs into one JSON object. getTag serializes these three fields and setTitle
 * parses them back from a JSON string. toStatsJson builds a separate stats object from the start
 * and end positions, the timestamps, the content value and the comment. JSON errors are swallowed
 * everywhere, so callers get an empty or partial result instead of an exception.
 */
package app.book.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.document.view.spread.FlowPosition;
import app.reader.core.util.Strings;

/**
 * 阅读连续记录
 *
 */
public class SessionRecord extends Note {

    private String label;

    private boolean finished = false;

    private String note = "";

    protected SessionRecord() {
    }

    /**
     * Encodes a position as a five-element array in a fixed order: extra, offset, chapter index,
     * paragraph index, atom index.
     */
    private JSONArray toJsonArray(FlowPosition pos) {
        JSONArray posArray = new JSONArray();
        posArray.put(pos.getExtra());
        posArray.put(pos.getOffset());
        posArray.put(pos.getChapterIndex());
        posArray.put(pos.getParaIndex());
        posArray.put(pos.getAtomIndex());

        return posArray;
    }

    @Override
    public AnnotationType getKind() {
        return AnnotationType.IDEA;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public void setTitle(String title) {
        // If the title is not valid JSON, the exception is printed and label, finished and note
        // keep their previous values. Keys missing from a valid object give the opt defaults: an
        // empty string for the text fields and false for finished.
        try {
            JSONObject jsonObject = new JSONObject(title);
            this.label = jsonObject.optString(Strings.decode(""));
            this.finished = jsonObject.optBoolean(Strings.decode(""));
            this.note = jsonObject.optString(Strings.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String getTag() {
        // Returns an empty string if building the JSON fails.
        String tag = "";
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(Strings.decode(""), this.label);
            jsonObject.put(Strings.decode(""), this.finished);
            jsonObject.put(Strings.decode(""), this.note);
            tag = jsonObject.toString();
        } catch (JSONException e) {
        }
        return tag;
    }

    @Override
    public Note copy() {
        // Builds a fresh SessionRecord and copies the Note fields and the three session fields
        // through their setters. The position, point and content objects are passed by reference.
        final SessionRecord sessionRecord = new SessionRecord();
        sessionRecord.setPosition(getPosition());
        sessionRecord.setCreatedAt(getCreatedAt());
        sessionRecord.setContent(getContentValue());
        sessionRecord.setUpdatedAt(getUpdatedAt());
        sessionRecord.setDeletedAt(getDeletedAt());
        sessionRecord.setEndPoint(getEndPoint());
        sessionRecord.setStartPoint(getStartPoint());

        sessionRecord.setLabel(getLabel());
        sessionRecord.setComment(getComment());
        sessionRecord.setNote(getNote());
        sessionRecord.setFinished(getFinished());

        return sessionRecord;
    }

    /**
     * 获取当前连续阅读标签
     */
    public String getLabel() {
        return this.label;
    }

    public String getNote() {
        return this.note;
    }

    public boolean getFinished() {
        return this.finished;
    }

    public String toStatsJson() {
        // Any failure is caught, including a ClassCastException when a point is not a
        // FlowPosition, so the returned JSON holds only the entries added before the failure. The
        // timestamps use integer division by 1000, so 1234567 becomes 1234. The finished flag is
        // written as 1 or 0.
        JSONObject data = new JSONObject();
        try {
            //开始位置
            data.put(Strings.decode(""), toJsonArray((FlowPosition) getStartPoint()));
            //结束位置
            data.put(Strings.decode(""), toJsonArray((FlowPosition) getEndPoint()));
            //标签信息
            data.put(Strings.decode(""), getLabel());
            //读完了
            data.put(Strings.decode(""), getUpdatedAt() / 1000);
            //主动结束的时间
            data.put(Strings.decode(""), getDeletedAt() / 1000);
            //字数
            data.put(Strings.decode(""), getContentValue());
            //是否主动结束
            data.put(Strings.decode(""), getFinished() ? 1 : 0);
            //展示结果的key
            data.put(Strings.decode(""), Strings.decode(""));
            //读后记
            data.put(Strings.decode(""), getComment());
        } catch (Throwable t) {
        }
        return data.toString();
    }
}
