/*
 * Reports how an asynchronous operation ended: success, failure or cancellation.
 */
package app.book.model;

interface CategoryCallback {
    void onCancel();

    void onFailure();

    void onSuccess();
}
