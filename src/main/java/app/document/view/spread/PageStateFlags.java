/*
 * Holds three unsynchronized flags for a page, and no method ever clears any of them.
 */
package app.document.view.spread;

class PageStateFlags {
	private boolean ready = false;
	private boolean cancelled = false;
	private boolean dirty  = false;

	public void markDirty() {
        dirty = true;
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	public boolean isCancelled() {
		return this.cancelled;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public void markReady() {
        this.ready = true;
	}

	/**
	 * Cancelling also marks the page ready, so a check of isReady alone also stops on a cancelled
	 * page.
	 */
	public void cancel() {
        this.cancelled = true;
        this.ready = true;
    }
}
