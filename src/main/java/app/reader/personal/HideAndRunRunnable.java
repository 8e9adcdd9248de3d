/*
 * Hides the page overlay, then posts the action so it runs on a later UI-thread pass rather than
 * inside this call.
 */
package app.reader.personal;

import android.view.View;

import app.reader.common.util.UiThread;

class HideAndRunRunnable implements Runnable {
    final Runnable action;

    final PersonalPage page;

    HideAndRunRunnable(PersonalPage page, Runnable action) {
        this.page = page;
        this.action = action;
    }

    @Override
    public void run() {
        // INVISIBLE hides the overlay but keeps its layout space.
        this.page.overlay.setVisibility(View.INVISIBLE);
        UiThread.post(this.action);
    }
}
