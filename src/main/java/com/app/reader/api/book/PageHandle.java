package com.app.reader.api.book;

import android.content.Context;

import java.util.List;

/**
 * A discount that an order collects (a coupon or an offer): an amount off its total (in cents),
 * taken only from a lowest total on.
 */
public class PageHandle {
    public final int amount;
    public final int minTotal;

    public PageHandle(int amount, int minTotal) {
        this.amount = amount;
        this.minTotal = minTotal;
    }

    /** What the discounts that apply to the total take off it, never more than the total. */
    public static long calculateDiscount(Context context, List<PageHandle> collectors, int totalPrice) {
        // Kept as a long, so summing many int amounts cannot overflow.
        long discount = 0;
        if (collectors != null) {
            for (PageHandle collector : collectors) {
                if (totalPrice >= collector.minTotal) {
                    discount += collector.amount;
                }
            }
        }
        return Math.min(discount, Math.max(totalPrice, 0));
    }
}
