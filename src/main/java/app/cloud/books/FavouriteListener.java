/*
 * Callback run by FavouriteManager after the favourite count is reset or updated.
 */
package app.cloud.books;

public interface FavouriteListener {
    public void onFavouriteChanged();
}
