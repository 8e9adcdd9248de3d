/*
 * Host contract that reports an item count and accepts a current index.
 */
package app.ui.settings;

public interface ItemHost {
    void setCurrentIndex(int currentIndex);
    int getCount();

}
