/*
 * Receives one page of order items with a has-more flag, or an error message.
 */
package app.cloud.books;

public interface OrderQueryCallback {
    void onError(String str);

    void onSuccess(OrderItem[] orderItemArr, boolean z);
}
