package app.document.view.spread;

/**
 * One key/value entry of a {@link PairList}: the key is its position, the value its height.
 */
public interface PairItem {

    /**
     * Both the key and the value are strings, the height included.
     */
    String getPosition();

    String getHeight();
}
