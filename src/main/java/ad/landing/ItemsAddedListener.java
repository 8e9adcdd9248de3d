/*
 * Callback that AdItemList2 fires when its item list goes from empty to non-empty.
 */
package ad.landing;

public interface ItemsAddedListener {
    void onItemsAdded();
}
