/*
 * Receives the outcome of deleting a book's exported notes, which NotesExporter requests when the
 * book has nothing to export.
 */
package app.reader.core.ui.reading;

import app.core.reader.domain.account.oauth.OauthHelper.DeleteCallback;

class ExportDeleteCallback implements DeleteCallback {
    final NotesExporter outer;

    ExportDeleteCallback(NotesExporter r1) {
        this.outer = r1;
    }

    @Override
    public void onDeleteOk() {
    }

    @Override
    public void onDeleteError() {
    }
}
