/*
 * Decides what the personal page does next. If loggedIn is set and the app's auto-login flag is
 * on, it starts an asynchronous auto-login check; if the flag is off, it schedules the idle check;
 * if loggedIn is not set, it refreshes the page. The idle check is a chain: scheduleIdleCheck
 * posts DelayedIdleCheck, which queues IdleCheckHandler, which calls the page's runIdleCheck.
 */
package app.reader.personal;

import android.view.View;

import com.duokan.reader.DkApp;

import app.account.visibility.AccountManagerFacade;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.core.ui.scroll.DisplayUtils;
import app.reader.common.util.UiThread;

class AutoLoginRunner implements Runnable {
    final PersonalPage page;

    AutoLoginRunner(PersonalPage page) {
        this.page = page;
    }

    final void scheduleIdleCheck() {
        // Posts to the UI thread with a delay of DisplayUtils.toMillis(4). The delayed task then
        // queues an idle handler rather than running the check itself.
        UiThread.postDelayed(new DelayedIdleCheck(this), DisplayUtils.toMillis(4));
    }

    @Override
    public void run() {
        if (this.page.loggedIn) {
            if (DkApp.get().getAutoLogin()) {
                // The SyncContext is looked up here and handed to the callback, which treats a
                // null service the same as an enabled one.
                SyncContext syncContext = AccountManager.getInstance().getService(SyncContext.class);
                AccountManagerFacade.getInstance(this.page.getContext()).checkAutoLogin(new AutoLoginCallback(this, syncContext));
            } else {
                scheduleIdleCheck();
            }
        } else {
            this.page.refreshPage();
            if (this.page.loadingView.getVisibility() == View.VISIBLE)
                this.page.loadingView.cancel();
        }
    }
}
