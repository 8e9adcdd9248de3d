/*
 * Builds and shows a merge dialog for a login request, wiring its buttons to the given listener.
 */
package account.login;

import app.reader.ui.widget.ActionDialog;
import app.login.core.FileEntry;
import app.reader.ui.widget.DialogListener;

public abstract interface MergeDialogFactory
{
    public abstract ActionDialog createDialog(FileEntry<?> request, DialogListener listener);
}
