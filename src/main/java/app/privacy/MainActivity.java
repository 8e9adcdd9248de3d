package app.privacy;

import android.content.Intent;
import android.os.Bundle;

import app.ebook.core.host.ManagedActivity;
import app.reader.res.R;
import app.ui.welcome.WebAccessConfirmDialog;
import app.ui.welcome.WebAccessLinkText;

/**
 * The launcher's activity: it asks for the user's consent until it is given, then shows the main
 * screen, and hands the intent that started it to the router.
 */
public class MainActivity extends ManagedActivity implements PrivacyManager2.PrivacyAgreedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            showMainScreen();
        } else {
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
            new WebAccessConfirmDialog(this, new WebAccessLinkText(this).getLinkText()).show();
        }
        IntentRouter.create(this).route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IntentRouter.create(this).route(intent);
    }

    @Override
    public void onPrivacyAgreed() {
        PrivacyManager2.getInstance().removeOnPrivacyAgreedListener(this);
        showMainScreen();
    }

    @Override
    protected void onDestroy() {
        PrivacyManager2.getInstance().removeOnPrivacyAgreedListener(this);
        super.onDestroy();
    }

    private void showMainScreen() {
        setContentView(R.layout.main__activity);
    }
}
