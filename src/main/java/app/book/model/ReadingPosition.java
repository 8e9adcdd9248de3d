/*
 * Holds a reader's place in a book (a format-specific anchor, a rectangle, page, percentage
 * progress, view settings and an optional note range) and round-trips it through one JSON string.
 * The two-argument constructor parses that string and chooses the anchor parser by book type.
 * toString writes the same values back onto the anchor's own JSON. An empty source string marks
 * the position as empty, but a parse failure does not.
 */
package app.book.model;

import android.graphics.Rect;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.document.view.spread.EpubDocument;
import app.document.view.spread.FlowPosition;
import app.document.view.spread.SelectionRange;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.Range;
import app.pdf.render.pagepair.BookProgressModel;
import app.pdf.render.pagepair.Offset;
import app.reader.core.util.Strings;
import app.render.tiles.TriplePosition;
import app.render.tiles.TilePageScheduler;

/**
 * Aim: 管理阅读位置、视图状态、阅读进度、笔记等内容
 * <p>
 */
public class ReadingPosition {
    /**
     * 阅读位置
     */
    public Anchor location = null;
    /**
     * 阅读细节
     */
    public Rect rect = new Rect();
    /**
     * 阅读笔记
     */
    public Range note = null;
    /**
     * 阅读页码
     */
    public int page = -1;
    /**
     * 阅读进度
     */
    public float progress = 0f;

    /**
     * True only when the parsing constructor got a null or empty string; the default constructor
     * and failed parses leave it false.
     */
    private boolean empty = false;
    /**
     * 视图属性
     */
    public ViewSettings attributes = new ViewSettings();

    /**
     * 构造函数
     */
    @SuppressWarnings({"WeakerAccess"})
    public ReadingPosition() {
        location = null;
        rect = new Rect();
        progress = 0f;
        page = -1;
        attributes = new ViewSettings();
    }

    /**
     * 获取阅读进度位置
     *
     * @param type 类型
     * @param s    json格式的源数据
     */
    @SuppressWarnings({"WeakerAccess"})
    public ReadingPosition(BookType type, String s) {
        // Seeds a zero anchor per type, so the position still points at the start if the JSON is
        // missing or its anchor parse throws; types outside these four leave location null.
        switch (type) {
            case EPUB:
                location = EpubDocument.createPosition(0L, 0L, 0L);
                break;
            case PDF:
                location = PdfContainer.newPosition(0L, 0L, 0L);
                break;
            case TXT:
                location = BookProgressModel.positionAt(0L);
                break;
            case SBK:
                location = TilePageScheduler.createPosition(0L, 0L, 0L);
                break;
            default:
                break;
        }
        progress = 0f;
        page = -1;
        attributes = new ViewSettings();

        if (!TextUtils.isEmpty(s)) {
            try {
                JSONObject jo = new JSONObject(s);
                // TXT and every type other than PDF, EPUB and SBK are read through Offset.
                switch (type) {
                    case PDF:
                        location = app.pdf.layout.page.BookItem.fromJson(jo);
                        break;
                    case EPUB:
                        location = FlowPosition.fromJson(jo);
                        break;
                    case SBK:
                        location = TriplePosition.fromJson(jo);
                        break;
                    default:
                        location = Offset.fromJson(jo);
                        break;
                }

                rect = new Rect();
                // The array holds four ints in left, top, right, bottom order, matching toString;
                // without it rect stays all zeros.
                JSONArray ja = jo.optJSONArray(Strings.decode(""));
                if (ja != null) {
                    // Any throw ends parsing at that step and keeps the defaults set above for the
                    // rest. For example, a three-element array fails at getInt(3), so page,
                    // progress, attributes and note are never read.
                    rect.set(ja.getInt(0), ja.getInt(1), ja.getInt(2), ja.getInt(3));
                }
                page = jo.optInt(Strings.decode(""), -1);
                // Clamped into 0..100: 135.5 becomes 100, -3 becomes 0, and a missing value gives
                // 0.
                progress = Math.max(0f, Math.min((float) jo.optDouble(Strings.decode(""), 0), 100));
                JSONObject jsonObject = jo.optJSONObject(Strings.decode(""));
                if (jsonObject != null) {
                    attributes = new ViewSettings(jsonObject);
                }
                JSONObject jsonNote = jo.optJSONObject(Strings.decode(""));
                if (jsonNote != null) {
                    note = SelectionRange.fromJson(jsonNote);
                }
            } catch (Throwable t) {
            }
        } else {
            // The only place empty is set, so isEmpty means no source string, not a failed parse.
            empty = true;
        }
    }

    @SuppressWarnings({"WeakerAccess"})
    public boolean isEmpty() {
        return empty;
    }

    /**
     * 获取属性
     *
     * @return 属性
     */
    @SuppressWarnings({"WeakerAccess"})
    public ViewSettings getAttributes() {
        // The field is public and may be set to null from outside, so a fresh ViewSettings is put
        // back lazily.
        if (attributes == null) {
            attributes = new ViewSettings();
        }
        return attributes;
    }

    /**
     * 获取笔记
     *
     * @return 笔记
     */
    @SuppressWarnings({"WeakerAccess"})
    public Range getNote() {
        return note;
    }

    @Override
    public String toString() {
        JSONObject jo = new JSONObject();
        try {
            // Values are added onto the anchor's JSON. If location is null or a step throws, the
            // trace is printed and whatever has been built is returned, which is "{}" when the
            // anchor call fails first.
            jo = location.getDestination();
            JSONArray ja = new JSONArray();
            ja.put(0, rect.left);
            ja.put(1, rect.top);
            ja.put(2, rect.right);
            ja.put(3, rect.bottom);
            jo.put(Strings.decode(""), ja);
            jo.put(Strings.decode(""), progress);
            jo.put(Strings.decode(""), page);
            // accumulate turns an existing value under that key into an array; the constructor's
            // optJSONObject then yields null and keeps default attributes.
            jo.accumulate(Strings.decode(""), attributes.toJson());
            if (note != null) {
                jo.put(Strings.decode(""), note.toJson());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return jo.toString();
    }
}
