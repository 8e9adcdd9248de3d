package miuipub.app;

import android.content.Context;

/** Stand-in for the vendor's styled progress dialog: the platform's progress dialog. */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
