/*
 * A personal center page that ties the owning page's loading view to its own lifecycle. The view
 * starts on every activation, not just the first, and stops on deactivation, each time after the
 * superclass handler runs.
 */
package app.reader.personal;

import framework.page.PageHost;

class ViewportState extends PersonalCenterPage {
    final PersonalPage page;

    ViewportState(PersonalPage page, PageHost pageHost) {
        super(pageHost);
        this.page = page;
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        this.page.loadingView.start();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        this.page.loadingView.stop();
    }
}
