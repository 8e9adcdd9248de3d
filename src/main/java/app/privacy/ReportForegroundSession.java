/*
 * Privacy session that sends a foreground event for the given session id, under a snapshot of the
 * current account. Its success and failure callbacks do nothing, so a failed send is simply
 * dropped.
 */
package app.privacy;

import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.api.book.StatUploader;

class ReportForegroundSession extends PrivacyManager2.PrivacySession {
    final PrivacyManager2 manager;
    final String sessionId;

    ReportForegroundSession(PrivacyManager2 manager, String sessionId) {
        this.manager = manager;
        this.sessionId = sessionId;
    }

    @Override
    protected void onSessionFailed() {

    }

    @Override
    protected void onSessionSucceeded() {

    }

    @Override
    protected void onSessionTry() throws Exception {
        new StatUploader(this, new AccountSnapshot(AccountManager.getInstance().getAccount(AccountKind.class))).reportForeground(sessionId);
    }
}
