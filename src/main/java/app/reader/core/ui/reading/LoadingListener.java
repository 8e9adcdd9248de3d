/*
 * Callbacks for a loading task's start, integer progress, finish and dismissal.
 */
package app.reader.core.ui.reading;

public interface LoadingListener {
	public void onStart();
	public void onProgress(int progress);
	public void onFinish();
	public void onDismiss();
}
