package app.book.model;

import android.text.TextUtils;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.cloud.books.PrivilegeManager;
import app.api.book.AudioDetail;
import app.api.book.BookCategory;
import app.api.book.ChildCategory;

public class FictionInfo {
    public float specialPrice;
    public boolean hasAds;
    public int adTime;
    public boolean vipFree;
    public boolean vipDiscount;
    public boolean vipEnabled;
    public long updateTime;
    public String summary;
    public String categoryLabels;
    public String categoryIds;
    public String sourceId;
    public String copyright;
    public String copyrightId;
    public String outerId;
    public boolean finished;
    public String feeDescription;
    public int feeMode;
    public boolean allowFreeRead;
    public boolean encrypted;
    /**
     * Pair of a string and a boolean, read from and written as a two-element JSON array; null
     * means the key was absent.
     */
    public Pair<String, Boolean> speakerFlag;
    public String speaker;
    public boolean allowAnonymousTrial;
    public int gender;
    public int owner;
    /**
     * Null unless a device array was supplied; toString omits an empty list, so an empty list read
     * back comes out as null.
     */
    public List<Integer> authDeviceList;
    /**
     * Not set by any constructor and not written by toString, so it stays empty unless assigned
     * directly.
     */
    public String ownerName = "";
    public int authDeviceCount;
    /**
     * Only the AudioDetail constructor changes this; it is not written to or read from the JSON.
     */
    public boolean onSale = true;
    public int chapterCount;
    /** The kind of serial. */
    public String type;
    /**
     * These defaults are repeated at the start of the other two constructors, so a change here
     * must be made there too.
     */
    public FictionInfo() {
        specialPrice = -1f;
        hasAds = false;
        adTime = -1;
        vipFree = false;
        vipDiscount = false;
        vipEnabled = false;
        updateTime = 0;
        summary = "";
        copyright = "";
        sourceId = "";
        categoryLabels = "";
        categoryIds = "";
        copyrightId = "";
        finished = false;
        feeDescription = "";
        feeMode = 2;
        allowFreeRead = true;
        encrypted = true;
        speakerFlag = null;
        outerId = "";
        speaker = "";
        allowAnonymousTrial = false;
        gender = 0;
        owner = -1;
        authDeviceList = null;
    }
    /**
     * An empty or null string leaves every default. A parse error or a value of the wrong type
     * stops reading at that point, and fields already read keep their new values.
     */
    public FictionInfo(String str) {
        specialPrice = -1f;
        hasAds = false;
        adTime = -1;
        vipFree = false;
        vipDiscount = false;
        vipEnabled = false;
        updateTime = 0;
        summary = "";
        copyright = "";
        sourceId = "";
        categoryLabels = "";
        categoryIds = "";
        copyrightId = "";
        finished = false;
        feeDescription = "";
        feeMode = 2;
        allowFreeRead = true;
        encrypted = true;
        speakerFlag = null;
        outerId = "";
        speaker = "";
        allowAnonymousTrial = false;
        gender = 0;
        owner = -1;
        authDeviceList = null;
        if(!TextUtils.isEmpty(str)) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                specialPrice = (float) jsonObject.optDouble(Strings.decode(""), specialPrice);
                hasAds = jsonObject.optBoolean(Strings.decode(""), hasAds);
                // The fallback depends on hasAds just read: with hasAds true and no advert time
                // key, adTime becomes 5; otherwise it stays -1.
                adTime = jsonObject.optInt(Strings.decode(""), hasAds ? 5 : adTime);
                vipFree = jsonObject.optBoolean(Strings.decode(""), vipFree);
                vipDiscount = jsonObject.optBoolean(Strings.decode(""), vipDiscount);
                vipEnabled = jsonObject.optBoolean(Strings.decode(""), vipEnabled);
                updateTime = jsonObject.optLong(Strings.decode(""), updateTime);
                summary = jsonObject.optString(Strings.decode(""), summary);
                copyright = jsonObject.optString(Strings.decode(""), copyright);
                sourceId = jsonObject.optString(Strings.decode(""), sourceId);
                // These four fields take whatever JsonHelper.readString returns instead of an
                // optString fallback, so their empty-string defaults are not kept as fallbacks
                // here.
                categoryLabels = JsonHelper.readString(jsonObject, Strings.decode(""));
                categoryIds = JsonHelper.readString(jsonObject, Strings.decode(""));
                copyrightId = JsonHelper.readString(jsonObject, Strings.decode(""));
                outerId = JsonHelper.readString(jsonObject, Strings.decode(""));
                finished = jsonObject.optBoolean(Strings.decode(""), finished);
                feeDescription = jsonObject.optString(Strings.decode(""), feeDescription);
                feeMode = jsonObject.optInt(Strings.decode(""), feeMode);
                allowFreeRead = jsonObject.optBoolean(Strings.decode(""), allowFreeRead);
                // Stored as an integer: any nonzero value gives true, and a missing key keeps
                // true.
                encrypted = jsonObject.optInt(Strings.decode(""), encrypted ? 1 : 0) != 0;
                speaker = jsonObject.optString(Strings.decode(""), speaker);
                // Only exactly 1 gives true; 2, for example, gives false, unlike encrypted above,
                // which takes any nonzero value.
                allowAnonymousTrial = jsonObject.optInt(Strings.decode(""), allowAnonymousTrial ? 1 : 0) == 1;
                // No fallback is passed, so a missing key gives 0, which is also the default.
                gender = jsonObject.optInt(Strings.decode(""));
                owner = jsonObject.optInt(Strings.decode(""), owner);

                JSONArray deviceArray = jsonObject.optJSONArray(Strings.decode(""));
                if(deviceArray != null) {
                    // A non-integer entry makes getInt throw; the catch below then leaves the list
                    // partly filled.
                    authDeviceList = new LinkedList();
                    for(int i = 0; i < deviceArray.length(); ++i) {
                        authDeviceList.add(deviceArray.getInt(i));
                    }
                }
                if(jsonObject.has(Strings.decode(""))) {
                    // The value must be an array with a string at index 0 and a boolean at index
                    // 1, or an exception ends parsing.
                    JSONArray flagArray = jsonObject.getJSONArray(Strings.decode(""));
                    speakerFlag = new Pair(flagArray.getString(0), flagArray.getBoolean(1));
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Fills the fields from the detail object and its fiction, and builds the two category strings
     * from the detail's category tree.
     */
    public FictionInfo(AudioDetail audioDetail) {
        specialPrice = -1f;
        hasAds = false;
        adTime = -1;
        vipFree = false;
        vipDiscount = false;
        vipEnabled = false;
        updateTime = 0;
        summary = "";
        copyright = "";
        sourceId = "";
        categoryLabels = "";
        categoryIds = "";
        copyrightId = "";
        finished = false;
        feeDescription = "";
        feeMode = 2;
        allowFreeRead = true;
        encrypted = true;
        speakerFlag = null;
        outerId = "";
        speaker = "";
        allowAnonymousTrial = false;
        gender = 0;
        owner = -1;
        authDeviceList = null;
        // Flattens the category tree into parallel label and id lists
        StringBuilder labelBuilder = new StringBuilder();
        StringBuilder idBuilder = new StringBuilder();
        for(BookCategory category : audioDetail.getCategories()) {
            // A separator is added before every top-level category except the first and before
            // every child, so labels and ids line up one for one. For categories A (child a1) and
            // B, labels run A, a1, B, and ids run in the same order.
            if(labelBuilder.length() > 0) {
                labelBuilder.append(Strings.decode(""));
                idBuilder.append(Strings.decode(""));
            }
            labelBuilder.append(category.getLabel());
            idBuilder.append(String.valueOf(category.getCategoryId()));
            for(ChildCategory child : category.getChildBookCategories()) {
                labelBuilder.append(Strings.decode(""));
                idBuilder.append(Strings.decode(""));
                labelBuilder.append(child.getLabel());
                idBuilder.append(String.valueOf(child.getCategoryId()));
            }
        }
        this.updateTime = audioDetail.getFiction().getUpdateDate().getTime();
        this.specialPrice = audioDetail.getFiction().getSpecialPrice();
        this.hasAds = audioDetail.getFiction().getHasAds();
        this.adTime = audioDetail.getFiction().getAdTime();
        this.vipFree = audioDetail.getFiction().isVipFree();
        this.vipDiscount = audioDetail.getFiction().isVipDiscount();
        // Taken from the current user's privilege state through PrivilegeManager, not from the
        // detail object.
        this.vipEnabled = PrivilegeManager.getInstance().isVip();
        this.summary = audioDetail.getSummary();
        this.copyright = audioDetail.getCopyright();
        this.copyrightId = audioDetail.getCopyrightId();
        this.outerId = audioDetail.getOuterId();
        this.categoryLabels = labelBuilder.toString();
        this.categoryIds = idBuilder.toString();
        this.finished = audioDetail.getFiction().isFinish();
        this.feeDescription = audioDetail.getFeeDescription();
        this.feeMode = audioDetail.getFeeMode();
        // Any nonzero encrypt value counts as encrypted, the same rule the string constructor
        // applies.
        this.encrypted = audioDetail.getEncrypt() != 0;
        this.allowFreeRead = audioDetail.allowFreeRead();
        this.speaker = audioDetail.getSpeaker();
        this.allowAnonymousTrial = audioDetail.getAllowAnonymousTrial();
        this.gender = audioDetail.getFiction().getGender();
        this.owner = audioDetail.getOwner();
        this.authDeviceList = audioDetail.getAuthDeviceList();
        this.onSale = audioDetail.getFiction().isOnSale();
    }
    /**
     * Writes the keys that the string constructor reads; ownerName, onSale, chapterCount and type
     * are not written, so a round trip through this string does not keep them.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.decode(""), specialPrice);
            json.put(Strings.decode(""), hasAds);
            json.put(Strings.decode(""), adTime);
            json.put(Strings.decode(""), vipFree);
            json.put(Strings.decode(""), vipDiscount);
            json.put(Strings.decode(""), vipEnabled);
            json.put(Strings.decode(""), updateTime);
            json.put(Strings.decode(""), summary);
            json.put(Strings.decode(""), copyright);
            json.put(Strings.decode(""), sourceId);
            json.put(Strings.decode(""), copyrightId);
            json.put(Strings.decode(""), outerId);
            json.put(Strings.decode(""), categoryLabels);
            json.put(Strings.decode(""), categoryIds);
            json.put(Strings.decode(""), finished);
            json.put(Strings.decode(""), feeDescription);
            json.put(Strings.decode(""), feeMode);
            json.put(Strings.decode(""), allowFreeRead);
            // Both booleans are written as 1 or 0 because the string constructor reads them with
            // optInt.
            json.put(Strings.decode(""), encrypted ? 1 : 0);
            json.put(Strings.decode(""), speaker);
            json.put(Strings.decode(""), allowAnonymousTrial ? 1 : 0);
            json.put(Strings.decode(""), gender);
            json.putOpt(Strings.decode(""), owner);
            // The device array and the speaker flag are written only when present, which the
            // string constructor treats as absent keys.
            if(authDeviceList != null && authDeviceList.size() > 0) {
                JSONArray deviceArray = new JSONArray();
                for (Integer deviceId : authDeviceList) {
                    deviceArray.put(deviceId);
                }
                json.put(Strings.decode(""), deviceArray);
            }
            if(speakerFlag != null) {
                JSONArray flagArray = new JSONArray();
                flagArray.put(speakerFlag.first);
                flagArray.put(speakerFlag.second);
                json.put(Strings.decode(""), flagArray);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
