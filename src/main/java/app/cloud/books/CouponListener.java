/*
 * Declares the callback notified when coupon availability is reset or set.
 */
package app.cloud.books;

public interface CouponListener {
    void onChanged();
}
