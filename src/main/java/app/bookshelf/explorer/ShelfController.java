package app.bookshelf.explorer;

public interface ShelfController {
    public String getName();

    public String getKey();

    public String getTitle();

    public boolean isEmpty();

    public void refresh();

    public void stopAnimation();

    public void startAnimation();

    public void scrollToPosition(int pos, int translateY);

    public void animateToPosition(int pos, int translateY);

    public int getPageCount();

    public void reset();

    public void close();

    public void runOnFinish(Runnable runnable);

    /** A tap on a book of the list (its group, its place) while books are picked. */
    public default void onItemClick(int group, int child) {
    }

    /** A long press on a book of the list (its group, its place). */
    public default void onItemLongClick(int group, int child) {
    }
}
