/*
 * Pairs a required page range with its own fresh render state and a listener for it.
 */
package app.document.view.spread;

class RequestHolder {
    public final AnchorRange range;
    public final RenderState state = new RenderState();
    public final StateListener listener;

    public RequestHolder(AnchorRange pageInfo, StateListener listener) {
        assert pageInfo != null;

        this.range = pageInfo;
        this.listener = listener;
    }
}
