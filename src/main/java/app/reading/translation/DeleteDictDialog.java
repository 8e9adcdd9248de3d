/*
 * Confirmation dialog that, on agreement, deletes the chosen dictionary file from translation
 * storage and then updates that row's state in the list adapter.
 */
package app.reading.translation;

import android.content.Context;

import java.io.File;

import app.reader.ui.widget.ActionDialog;

class DeleteDictDialog extends ActionDialog {
    final DeleteDictListener parent;

    DeleteDictDialog(DeleteDictListener parent, Context context) {
        super(context);
        this.parent = parent;
    }

    @Override
    protected void onAgree() {
        new File(TranslationStorage.baseDir + File.separator + parent.item.getFileName()).delete();
        // Passes the row position kept by the listener and 1 to the adapter before the base class
        // finishes agreeing.
        parent.adapter.setState(parent.position, 1);
        super.onAgree();
    }
}
