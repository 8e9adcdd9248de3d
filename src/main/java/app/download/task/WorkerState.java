/*
 * Per-worker flag; while it is true, the worker renews its task iterator from the head.
 */
package app.download.task;

class WorkerState {
	/**
	 * Starts true so a new worker's first pass creates its iterator.
	 */
	public boolean started = true;
}
