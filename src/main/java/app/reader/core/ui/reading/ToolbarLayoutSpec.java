package app.reader.core.ui.reading;

import java.util.Set;

import ad.landing.AdInfo;
import ad.landing.ItemInfo;

/**
 * The reading view's ad-card layout as the ad code sees it: the ids of the card's action button and
 * the texts that the button shows at each stage of an app download.
 */
public interface ToolbarLayoutSpec {
    /** The id of the card's action button. */
    int getMinHeight();

    /** The button's text while the download runs. */
    int getPaddingTop();

    /** The button's text inviting a download on an image card. */
    int getPaddingBottom();

    /** The button's text before any download, for the item. */
    int getItemWidth(ItemInfo item);

    /** The button's text once the app is installed. */
    int getMaxItems();

    /** The button's text once the download is complete. */
    int getDefaultItemCount();

    /** The id of the card's close button. */
    int getIconSize();

    /** The id of the view whose click starts the app's download. */
    int getItemSpacing();

    /** The ids of the views whose click opens the item (IdRes.self for the card itself). */
    Set<Integer> getHiddenToolIds(ItemInfo item);

    /** The layout of the card for the app ad. */
    int getItemOrder(AdInfo info);

    /** The layout of the card for the item. */
    int getItemOrder(ItemInfo item);
}
