/*
 * View factory for the plain choose-login dialog. It inflates the standard layout without
 * attaching it to the parent and, when given a non-empty title, writes that title into the title
 * view.
 */
package app.login.core.chooser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.reader.res.R;

public class LoginViewFactory implements ChooseLoginDialog.ViewFactory {
    private final String title;

    public LoginViewFactory(String title) {
        this.title = title;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.account__choose_login_dialog, parent, false);
        // A null or empty title, or a layout without a title view, leaves whatever title the
        // layout itself defines.
        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = (TextView) rootView.findViewById(R.id.account__choose_login_dialog__title);
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }

        return rootView;
    }
}
