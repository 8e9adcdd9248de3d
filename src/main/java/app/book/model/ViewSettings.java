/*
 * Holds one book's view state (visibility, page, zoom scale, pan offset, a set of rectangles, fit
 * mode, orientation and scroll mode) and converts it to and from JSON. Rectangles travel as one
 * flat array of four numbers each, and enums travel by their names. Fields the JSON constructor
 * never reaches keep the defaults set below.
 */
package app.book.model;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.core.reader.ui.view.ReaderView.FitMode;
import app.reader.core.ui.reading.ScreenOrientation;
import app.reader.core.ui.reading.AnimationType;

public class ViewSettings {
    private boolean visible = true;
    private int page = 0;
    private float scale = 1;
    private PointF offset = new PointF(0, 0);
    /**
     * Defaults to one all-zero rectangle, which hasZeroOffsetRegion reports as true.
     */
    private RectF[] regions = new RectF[]{new RectF()};
    private FitMode fitMode = FitMode.MATCH_WIDTH;
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;
    private AnimationType scrollMode = AnimationType.VSCROLL;

    public ViewSettings() {
    }

    ViewSettings(JSONObject json) {
        this();
        // Keys are read in order and the first missing or mistyped one throws; the catch keeps the
        // values already read and the defaults for the rest.
        try {
            visible = json.getBoolean(Strings.get(""));
            page = json.getInt(Strings.get(""));
            scale = (float) json.getDouble(Strings.get(""));
            JSONArray jsonOffset = json.getJSONArray(Strings.get(""));
            offset.set((float) jsonOffset.getDouble(0), (float) jsonOffset.getDouble(1));
            JSONArray jsonRegions = json.getJSONArray(Strings.get(""));
            // Integer division drops a trailing partial group: 10 numbers give 2 rectangles and
            // the last 2 are ignored, and an empty array gives no rectangles.
            regions = new RectF[jsonRegions.length() / 4];
            for (int i = 0; i < regions.length; ++i) {

                regions[i] = new RectF(
                        (float) jsonRegions.getDouble(i * 4 + 0),
                        (float) jsonRegions.getDouble(i * 4 + 1),
                        (float) jsonRegions.getDouble(i * 4 + 2),
                        (float) jsonRegions.getDouble(i * 4 + 3));
            }
            String value = json.getString(Strings.get(""));
            // An empty name falls back to the default; a name matching no constant makes valueOf
            // throw IllegalArgumentException, which the JSONException catch does not handle.
            fitMode = TextUtils.isEmpty(value) ? FitMode.MATCH_WIDTH : FitMode.valueOf(value);
            value = json.getString(Strings.get(""));
            orientation = TextUtils.isEmpty(value) ? ScreenOrientation.PORTRAIT : ScreenOrientation.valueOf(value);
            value = json.getString(Strings.get(""));
            scrollMode = TextUtils.isEmpty(value) ? AnimationType.VSCROLL : AnimationType.valueOf(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffset(float x, float y) {
        offset.set(x, y);
    }

    /**
     * Stores the caller's array itself, and getRegions returns the field itself, so later changes
     * to that array show through both.
     */
    public void setRegions(RectF[] regions) {
        this.regions = regions;
    }

    public void setFitMode(FitMode fitMode) {
        this.fitMode = fitMode;
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void setScrollMode(AnimationType scrollMode) {
        this.scrollMode = scrollMode;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public int getPage() {
        return this.page;
    }

    public float getScale() {
        return this.scale;
    }

    public RectF[] getRegions() {
        return regions;
    }

    public FitMode getFitMode() {
        return this.fitMode;
    }

    public ScreenOrientation getOrientation() {
        return this.orientation;
    }

    public AnimationType getScrollMode() {
        return this.scrollMode;
    }

    /**
     * Compares each rectangle with the first, side by side. A null or empty array, or a null first
     * entry, counts as uniform, but a null later entry does not: two equal rectangles give true,
     * while a rectangle followed by null gives false.
     */
    public boolean hasUniformRegions() {
        if (regions == null || regions.length < 1) {
            return true;
        }
        RectF head = regions[0];
        if (head == null) {
            return true;
        }
        for (int i = 1; i < regions.length; ++i) {
            RectF pointer = regions[i];
            if (pointer == null) {
                return false;
            }
            if (pointer.left != head.left || pointer.top != head.top
                    || pointer.right != head.right || pointer.bottom != head.bottom) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the first rectangle: true when all four of its sides are zero, or when there is
     * no first rectangle to check.
     */
    public boolean hasZeroOffsetRegion() {
        if (regions == null || regions.length < 1) {
            return true;
        }
        RectF head = regions[0];
        if (head == null) {
            return true;
        }
        return head.left == 0 && head.top == 0 && head.right == 0 && head.bottom == 0;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.get(""), visible);
            // Page and scale are written as strings, and the constructor reads them back with
            // getInt and getDouble, which in org.json also accept numeric strings.
            json.put(Strings.get(""), Integer.toString(page));
            json.put(Strings.get(""), Float.toString(scale));
            JSONArray jsonOffset = new JSONArray();
            jsonOffset.put(0, offset.x);
            jsonOffset.put(1, offset.y);
            json.put(Strings.get(""), jsonOffset);
            JSONArray jsonRegions = new JSONArray();
            // Rectangle i goes to indexes 4i through 4i+3, the same layout the constructor reads
            // back.
            for (int i = 0; i < regions.length; ++i) {
                jsonRegions.put(i * 4 + 0, regions[i].left);
                jsonRegions.put(i * 4 + 1, regions[i].top);
                jsonRegions.put(i * 4 + 2, regions[i].right);
                jsonRegions.put(i * 4 + 3, regions[i].bottom);
            }
            json.put(Strings.get(""), jsonRegions);
            json.put(Strings.get(""), fitMode.toString());
            json.put(Strings.get(""), orientation.toString());
            json.put(Strings.get(""), scrollMode.toString());
        } catch (Exception e) {
            // On any failure this asserts when assertions are enabled, and otherwise it prints the
            // error and still returns the partly filled object.
            assert (false);
            e.printStackTrace();
        }
        return json;
    }
}
