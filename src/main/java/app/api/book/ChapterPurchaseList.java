/*
 * Holds a list of time-limited chapter purchase offers parsed from a JSON array and answers
 * questions about them. It can report which chapters are not yet bought and whose offer has not
 * expired, the earliest end and latest start time, the largest discount, a chapter's price, and
 * whether a chapter is available. End times are compared against the current clock in seconds,
 * while the time getters return milliseconds. toString rebuilds a JSON array from each entry's own
 * string form, which parse can read back.
 */
package app.api.book;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class ChapterPurchaseList {
    /**
     * Starts empty and the constructors only replace it with a non-empty array, so the loops below
     * never see null when the array built from JSON is empty.
     */
    public ChapterPurchase[] chapters = new ChapterPurchase[0];
    public boolean loaded = false;

    public ChapterPurchaseList(JSONArray jsonArray) throws JSONException {
        ChapterPurchase[] results = new ChapterPurchase[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element may be a JSON object or a string holding JSON object text; any other
            // type aborts the whole parse with a JSONException that includes the element index.
            Object obj = jsonArray.get(i);
            if (obj instanceof JSONObject) {
                results[i] = new ChapterPurchase((JSONObject) obj);
            } else if (obj instanceof String) {
                results[i] = new ChapterPurchase(new JSONObject((String) obj));
            } else {
                throw new JSONException(Strings.lookup("") + i + Strings.lookup(""));
            }
        }
        // An empty input array keeps the default empty chapters array.
        if (results.length > 0) {
            this.chapters = results;
        }
    }

    public ChapterPurchaseList(ChapterPurchase[] purchases) {
        if (purchases.length > 0) {
            this.chapters = purchases;
        }
    }

    /**
     * Returns null instead of an empty list on any failure, including malformed text or a bad
     * element, so callers must check for null.
     */
    public static ChapterPurchaseList parse(String jsonString) {
        try {
            JSONArray jsonArray  = new JSONArray(jsonString);
            return new ChapterPurchaseList(jsonArray);
        } catch (Exception e) {
            return null;
        }
    }

    // latest start time in ms:
    public long getMaxStartTime() {
        long result = 0;
        for (ChapterPurchase chapter: chapters) {
            if (chapter.mStartTime > result) {
                result = chapter.mStartTime;
            }
        }
        // Stored start times are seconds; a latest start of 120 returns 120000. With no chapters
        // the result is 0.
        return result*1000L;
    }

    // earliest end time of the still available chapters in ms:
    public long getMinEndTime(List<String> purchases) {
        long result = 0;
        // Only chapters not in purchases and not yet expired count, so the minimum is seeded from
        // the first of those rather than 0; with none available the result is 0.
        ArrayList<ChapterPurchase> list = getAvailableChapters(purchases);
        if (list.size() > 0) {
            result = list.get(0).mEndTime;
            for (ChapterPurchase chapter: list) {
                if (chapter.mEndTime < result)
                    result = chapter.mEndTime;
            }
        }
        return result*1000L;
    }

    public int getMaxDiscount() {
        int result = 0;
        for (ChapterPurchase chapter : chapters) {
            // Zero discounts seen before the first non-zero one are skipped, and after that the
            // largest positive discount wins: discounts 0, 5, 8 give 0, then 5, then 8.
            if (result == 0) result = chapter.mDiscount;
            if (result > 0 && chapter.mDiscount > 0)
                result = Math.max(result, chapter.mDiscount);
        }
        return result;
    }
    public int getPrice(String chapterId) {
        for (ChapterPurchase chapter: chapters) {
            // Returns the price of the first unexpired entry with a matching id; -1 means no such
            // entry.
            if (chapter.mEndTime > (System.currentTimeMillis()/1000) && TextUtils.equals(chapter.mChapterId, chapterId))
                return chapter.mPrice;
        }
        return -1;
    }

    public int countAvailable(List<String> purchases) {
        return getAvailableChapters(purchases).size();
    }

    /**
     * Shared by countAvailable and getMinEndTime; purchases must not be null, and a chapter stays
     * available until its end time in seconds is no longer ahead of now.
     */
    public ArrayList<ChapterPurchase> getAvailableChapters(List<String> purchases) {
        ArrayList<ChapterPurchase> list = new ArrayList<>();
        for (ChapterPurchase chapter : chapters) {
            if (!purchases.contains(chapter.mChapterId)) {
                if (chapter.mEndTime > (System.currentTimeMillis()/1000)) {
                    list.add(chapter);
                }
            }
        }
        return list;
    }

    public boolean isAvailable(String chapterFile) {
        boolean result = false;
        for (ChapterPurchase chapter : chapters) {
            // Unlike getAvailableChapters, this ignores purchased ids and checks only the id and
            // the expiry.
            if (chapter.mEndTime > (System.currentTimeMillis() / 1000) && TextUtils.equals(chapter.mChapterId, chapterFile)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (ChapterPurchase chapter : chapters) {
                // Each entry is reparsed from its string form; if one fails, the loop stops and
                // the entries added so far are still returned.
                String json = chapter.toString();
                jsonArray.put(new JSONObject(json));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }
}
