/*
 * Declares per-item width, order and hidden-tool queries plus fixed layout metrics for items of an
 * AdData subtype.
 */
package app.reader.core.ui.reading;

import java.util.Set;

import ad.landing.AdData;

public interface PageObject<T extends AdData> {
    int getItemWidth(T item);
    int getDefaultItemCount();
    int getMinHeight();
    int getMaxItems();
    Set<Integer> getHiddenToolIds(T item);
    int getIconSize();
    int getPaddingBottom();
    int getPaddingTop();
    int getItemOrder(T item);
    int getItemSpacing();
}
