/*
 * Holds a web page and shows it as a popup through the personal page's showPopup only when this
 * runnable is run.
 */
package app.reader.personal;

import app.store.search.WebPage;

class ShowPopupRunnable implements Runnable {
    final PersonalPage page;

    final WebPage popup;

    ShowPopupRunnable(PersonalPage page, WebPage popup) {
        this.page = page;
        this.popup = popup;
    }

    @Override
    public void run() {
        this.page.showPopup(this.popup);
    }
}
