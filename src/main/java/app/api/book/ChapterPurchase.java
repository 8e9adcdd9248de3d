package app.api.book;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chapter on offer for a while: its id, price and discount, and when the offer starts and ends
 * (in seconds). It reads and writes itself as JSON, so that a {@link ChapterPurchaseList} keeps.
 */
public class ChapterPurchase {
    private static final String CHAPTER_ID = "chapter_id";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String DISCOUNT = "discount";
    private static final String PRICE = "price";

    public final String mChapterId;
    public final long mStartTime;
    public final long mEndTime;
    public final int mDiscount;
    public final int mPrice;

    /**
     * Missing fields read as an empty id and zeros, so the constructor never throws on them.
     */
    public ChapterPurchase(JSONObject json) {
        mChapterId = json.optString(CHAPTER_ID);
        mStartTime = json.optLong(START_TIME);
        mEndTime = json.optLong(END_TIME);
        mDiscount = json.optInt(DISCOUNT);
        mPrice = json.optInt(PRICE);
    }

    @Override
    public String toString() {
        // Writes the same keys the constructor reads, so new ChapterPurchase(new
        // JSONObject(p.toString())) gives back the same values.
        JSONObject json = new JSONObject();
        try {
            json.put(CHAPTER_ID, mChapterId);
            json.put(START_TIME, mStartTime);
            json.put(END_TIME, mEndTime);
            json.put(DISCOUNT, mDiscount);
            json.put(PRICE, mPrice);
        } catch (JSONException e) {
            // A failed put is only printed, and the JSON keeps the fields written before it.
            e.printStackTrace();
        }
        return json.toString();
    }
}
