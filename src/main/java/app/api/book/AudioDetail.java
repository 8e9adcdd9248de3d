package app.api.book;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The store's detail of an audio book: its fiction record, categories, rights and fee terms.
 */
public class AudioDetail {

    /** The fiction record of an audio book: dates, prices, ads and VIP terms. */
    public static class Fiction {
        public Date updateDate = new Date(0);
        public float specialPrice = -1f;
        public boolean hasAds;
        public int adTime = -1;
        public boolean vipFree;
        public boolean vipDiscount;
        public boolean finish;
        public int gender;

        public Date getUpdateDate() {
            return updateDate;
        }

        public float getSpecialPrice() {
            return specialPrice;
        }

        public boolean getHasAds() {
            return hasAds;
        }

        public int getAdTime() {
            return adTime;
        }

        public boolean isVipFree() {
            return vipFree;
        }

        public boolean isVipDiscount() {
            return vipDiscount;
        }

        public boolean isFinish() {
            return finish;
        }

        public int getGender() {
            return gender;
        }
    }

    public Fiction fiction = new Fiction();
    public List<BookCategory> categories = new ArrayList<>();
    public String summary = "";
    public String copyright = "";
    public String copyrightId = "";
    public String outerId = "";
    public String feeDescription = "";
    public int feeMode = 2;
    public int encrypt = 1;
    public boolean allowFreeRead = true;
    public String speaker = "";
    public boolean allowAnonymousTrial;
    public int owner = -1;
    public List<Integer> authDeviceList;

    public Fiction getFiction() {
        return fiction;
    }

    public List<BookCategory> getCategories() {
        return categories;
    }

    public String getSummary() {
        return summary;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getCopyrightId() {
        return copyrightId;
    }

    public String getOuterId() {
        return outerId;
    }

    public String getFeeDescription() {
        return feeDescription;
    }

    public int getFeeMode() {
        return feeMode;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public boolean allowFreeRead() {
        return allowFreeRead;
    }

    public String getSpeaker() {
        return speaker;
    }

    public boolean getAllowAnonymousTrial() {
        return allowAnonymousTrial;
    }

    public int getOwner() {
        return owner;
    }

    public List<Integer> getAuthDeviceList() {
        return authDeviceList;
    }
}
