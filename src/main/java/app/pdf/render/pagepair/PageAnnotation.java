package app.pdf.render.pagepair;

/**
 * Told when a page layout request is done, has failed or was cancelled.
 */
public interface PageAnnotation {
    /**
     * Each is given the state object that the request returned.
     */
    void onComplete(OffsetBase request);

    void onFailed(OffsetBase request);

    void onCancel(OffsetBase request);
}
