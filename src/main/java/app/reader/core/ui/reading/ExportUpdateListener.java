/*
 * Receives the outcome of NotesExporter writing a book's comment notes and session records to the
 * note service.
 */
package app.reader.core.ui.reading;

import app.core.reader.domain.account.oauth.OauthHelper.UpdateListener;

class ExportUpdateListener implements UpdateListener {
    final NotesExporter outer;

    ExportUpdateListener(NotesExporter r1) {
        this.outer = r1;
    }

    @Override
    public void onUpdateOk() {
    }

    @Override
    public void onUpdateCancel() {
    }

    @Override
    public void onUpdateError() {
    }
}
