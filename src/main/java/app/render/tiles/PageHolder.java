package app.render.tiles;

/**
 * A page that a layout job is asked for: the page, where it lies once laid out and who is told.
 */
public class PageHolder {

    final AsyncResult result;
    /**
     * There is one of these per request, made with the holder; the typeset thread fills it in.
     */
    final SingletonHolder pending = new SingletonHolder();
    /**
     * May be null.
     */
    final PageListener listener;

    PageHolder(AsyncResult result, PageListener listener) {
        this.result = result;
        this.listener = listener;
    }
}
