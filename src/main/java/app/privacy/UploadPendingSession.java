/*
 * Privacy session that sends the whole batch of collected crash reports. The array is serialized
 * into one JSON string and passed to SessionUploader.uploadIfSmall; success and failure callbacks
 * do nothing.
 */
package app.privacy;

import org.json.JSONArray;

import app.analytics.event.SessionUploader;

class UploadPendingSession extends PrivacyManager2.PrivacySession {
    final JSONArray pending;
    final PrivacyManager2 manager;

    UploadPendingSession(PrivacyManager2 manager, JSONArray pending) {
        this.manager = manager;
        this.pending = pending;
    }

    @Override
    protected void onSessionFailed() {

    }

    @Override
    protected void onSessionSucceeded() {

    }

    @Override
    protected void onSessionTry() throws Exception {
        new SessionUploader(this).uploadIfSmall(pending.toString());
    }
}
