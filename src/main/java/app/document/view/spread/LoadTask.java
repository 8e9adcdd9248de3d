/*
 * Marking dirty also dirties the request's render state, so request must be set first.
 */
package app.document.view.spread;

class LoadTask extends PageStateFlags {
    public RequestHolder request = null;

    @Override
    public void markDirty() {
        super.markDirty();
        this.request.state.markDirty();
    }
}
