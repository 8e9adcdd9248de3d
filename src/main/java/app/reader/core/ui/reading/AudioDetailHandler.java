/*
 * Applies fetched audio details to the reading view, then posts the follow-up action to the UI
 * thread.
 */
package app.reader.core.ui.reading;

import app.api.book.AudioDetail;
import app.pdf.core.callback.ResultCallback;
import app.reader.common.util.UiThread;

class AudioDetailHandler implements ResultCallback {
    final BookReaderView outer;
    final Runnable next;

    AudioDetailHandler(BookReaderView bookReaderView, Runnable runnable) {
        this.outer = bookReaderView;
        this.next = runnable;
    }

    public void handleBookDetail(AudioDetail audioDetail) {
        // Once the view is released, both the details and the follow-up are dropped.
        if (!this.outer.released) {
            BookReaderView.applyAudioDetail(this.outer, audioDetail);
            UiThread.post(this.next);
        }
    }

    @Override
    public void run(Object obj) {
        handleBookDetail((AudioDetail) obj);
    }
}
