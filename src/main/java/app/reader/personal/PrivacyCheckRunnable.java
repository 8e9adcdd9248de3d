/*
 * Defers a call to the page's runWithPrivacyCheck until this runnable is run, passing along the
 * two runnables captured at construction.
 */
package app.reader.personal;

class PrivacyCheckRunnable implements Runnable {
    final PersonalPage page;

    final Runnable first;

    final Runnable second;

    PrivacyCheckRunnable(PersonalPage page, Runnable first, Runnable second) {
        this.page = page;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        this.page.runWithPrivacyCheck(this.first, this.second);
    }
}
