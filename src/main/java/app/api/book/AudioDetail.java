/*
 * Holds the store's detail of an audio book as plain fields with defaults, filled by hand or
 * copied from a parsed FictionDetail. The nested Fiction carries the per-book record (title,
 * price, sale and VIP flags); the outer class adds rights, fee terms, the table of contents and
 * chapter discounts. Discount JSON becomes ChapterPurchase objects once, in the constructor, and
 * the max-discount and latest-start queries wrap them in a new ChapterPurchaseList on each call.
 * The table of contents may be absent: hasToc tells that apart from an empty one, while getToc and
 * findChapter treat it as empty.
 */
package app.api.book;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.text.TextUtils;

import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.DiscountInfo;
import app.reader.core.store.api.FictionDetail;

/**
 * The store's detail of an audio book: its fiction record, categories, rights and fee terms.
 */
public class AudioDetail implements BookDetailResponse {

    /** The fiction record of an audio book: dates, prices, ads and VIP terms. */
    public static class Fiction {
        /**
         * Defaults to the epoch start rather than null, so the date can be read before any record
         * is copied in.
         */
        public Date updateDate = new Date(0);
        /**
         * Starts at -1, as adTime and price do, until a store record sets it.
         */
        public float specialPrice = -1f;
        public boolean hasAds;
        public int adTime = -1;
        public boolean vipFree;
        public boolean vipDiscount;
        public boolean finish;
        public int gender;
        public String bookUuid = "";
        public String title = "";
        public String coverUri = "";
        public String authorLine = "";
        /**
         * With this -1 default, getCent gives 0 but isFree is false, so an unset price is never
         * taken for a free book.
         */
        public int price = -1;
        public boolean onSale = true;
        public boolean verticalComic;

        public String getBookUuid() {
            return bookUuid;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUri() {
            return coverUri;
        }

        public String getAuthorLine() {
            return authorLine;
        }

        public int getPrice() {
            return price;
        }

        /** The price in cents (the store gives prices in cents). */
        public int getCent() {
            // Negative prices clamp to zero: the -1 default gives 0, a price of 300 gives 300.
            return Math.max(price, 0);
        }

        public boolean isFree() {
            // True only for exactly 0; the -1 default is not free.
            return price == 0;
        }

        public boolean isOnSale() {
            return onSale;
        }

        public boolean isVerticalComic() {
            return verticalComic;
        }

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
    /**
     * feeMode starts at 2 and encrypt at 1 until a store record replaces them.
     */
    public int feeMode = 2;
    public int encrypt = 1;
    public boolean allowFreeRead = true;
    public String speaker = "";
    public boolean allowAnonymousTrial;
    public int owner = -1;
    /**
     * Left null, not empty, unless a store record sets it; its getter returns it as is.
     */
    public List<Integer> authDeviceList;
    public String playCount = "";

    /**
     * Null means no table of contents has been set, which hasToc reports.
     */
    private ChapterInfo[] toc = null;
    /**
     * Starts empty so the discount queries work on a detail built with the no-argument
     * constructor.
     */
    private ChapterPurchase[] discounts = new ChapterPurchase[0];

    public AudioDetail() {
    }

    /** The detail as the store client parsed it. */
    public AudioDetail(FictionDetail detail) {
        BookInfo info = detail.mFictionInfo;
        // Without a book record the fiction fields, encrypt, speaker and the trial flag keep their
        // defaults; the fields below are still copied.
        if (info != null) {
            fiction.bookUuid = info.mBookUuid;
            fiction.title = info.mTitle;
            fiction.coverUri = info.mCoverUri;
            playCount = info.mPlayCount;
            // Authors are joined with single spaces, so authors A and B give "A B".
            fiction.authorLine = TextUtils.join(" ", info.mAuthors);
            fiction.price = info.mPrice;
            fiction.onSale = info.mOnSale;
            // Record values are copied as they are, so a null here replaces the non-null default.
            fiction.updateDate = info.mUpdated;
            fiction.specialPrice = info.mSpecial;
            fiction.hasAds = info.mHasAds;
            fiction.adTime = info.mAdTime;
            fiction.vipFree = info.mIsVipFree;
            fiction.vipDiscount = info.mIsVipDiscount;
            fiction.finish = info.mFinish;
            encrypt = info.mEncrypt;
            speaker = info.mSpeaker;
            allowAnonymousTrial = info.mAnonymousTrial;
        }
        summary = detail.mSummary;
        copyright = detail.mRights;
        copyrightId = detail.mRightId;
        outerId = detail.mOuterId;
        owner = detail.mOwner;
        authDeviceList = detail.mAuthDeviceList;
        allowFreeRead = detail.mAllowFreeRead;
        feeMode = detail.mFeeMode;
        toc = detail.mChapterInfo;
        List<ChapterPurchase> purchases = new ArrayList<>();
        // Each discount's JSON is parsed on its own; one that throws is dropped and the rest kept,
        // so three entries with one unreadable give an array of two.
        for (DiscountInfo discount : detail.mDiscountInfo) {
            try {
                purchases.add(new ChapterPurchase(discount.mJson));
            } catch (Exception e) {
                // a discount that cannot be read is left out
            }
        }
        // Sized from the list, so with no readable discounts the array is empty, never null.
        discounts = purchases.toArray(new ChapterPurchase[0]);
    }

    /** The discounts on the book's chapters. */
    public ChapterPurchase[] getDiscountInfo() {
        return discounts;
    }

    /** The largest discount offered. */
    public int getDiscountNumber() {
        // Built anew from the array on every call; nothing is cached.
        return new ChapterPurchaseList(discounts).getMaxDiscount();
    }

    /** When the latest discount began, in milliseconds. */
    public long getLastCreateTime() {
        return new ChapterPurchaseList(discounts).getMaxStartTime();
    }

    public boolean hasToc() {
        return toc != null;
    }

    public ChapterInfo[] getToc() {
        // A fresh empty array stands in for a missing table, so callers can loop without a null
        // check; a set table is returned itself, not a copy.
        return toc == null ? new ChapterInfo[0] : toc;
    }

    public void setToc(ChapterInfo[] toc) {
        this.toc = toc;
    }

    public ChapterInfo findChapter(String chapterId) {
        // Scans in table order and returns the first match, so a duplicate id finds the earlier
        // chapter; TextUtils.equals treats two nulls as equal, so a null id matches a chapter
        // whose id is null.
        for (ChapterInfo chapter : getToc()) {
            if (TextUtils.equals(chapter.mChapterId, chapterId)) {
                return chapter;
            }
        }
        return null;
    }

    /** How often the book was played, as the store words it. */
    public String getPlayCount() {
        return playCount;
    }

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
