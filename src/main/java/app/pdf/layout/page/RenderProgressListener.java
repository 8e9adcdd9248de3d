/*
 * Callback handed a ViewState and two long values during rendering.
 */
package app.pdf.layout.page;

/**
 * Receives rendering progress.
 */
public interface RenderProgressListener {

	public void onProgress(ViewState state, long startRendering, long chunkSize);

}
