package account.login;

import app.reader.ui.widget.ActionDialog;
import app.login.core.LoginRequest;
import app.client.base.ui.Dialog.DialogListener;

public abstract interface MergeDialogFactory
{
    public abstract ActionDialog createDialog(LoginRequest request, DialogListener listener);
}
