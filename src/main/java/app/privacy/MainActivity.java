package app.privacy;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.duokan.reader.DkApp;

import app.ebook.core.host.ManagedActivity;
import app.reader.res.R;
import app.ui.welcome.PrivacyChoiceListener;
import app.ui.welcome.PrivacyGuideDialog;
import app.ui.welcome.WebAccessConfirmDialog;
import app.ui.welcome.WebAccessLinkText;
import app.ui.welcome.WelcomePrivacyLinkText;

/**
 * The launcher's activity: it asks for the user's consent until it is given, then shows the main
 * screen (MainController), and hands the intent that started it to the router. A user who allowed
 * the web but later withdrew from the privacy terms is shown the privacy guide: agreeing again
 * records it, reading on without shows the main screen.
 */
public class MainActivity extends ManagedActivity implements PrivacyManager2.PrivacyAgreedListener, PrivacyChoiceListener {
    private MainController mainController = null;
    private ViewGroup mainScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With consent already given, the main screen shows at once and no listener is needed.
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            showMainScreen();
        } else if (DkApp.get().isWebAccessConfirmed()) {
            // Listens so that the main screen shows as soon as consent is recorded.
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
            new PrivacyGuideDialog(this, new WelcomePrivacyLinkText(this).getLinkText()).showWithListener(this);
        } else {
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
            new WebAccessConfirmDialog(this, new WebAccessLinkText(this).getLinkText()).show();
        }
        // Routing runs whether or not consent has been given yet.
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

    /** The privacy guide's agree: the consent is recorded, and the main screen shows. */
    @Override
    public void onOk() {
        PrivacyManager2.getInstance().agree();
    }

    /** The privacy guide's read-only choice: the main screen, without consent. */
    @Override
    public void onNo() {
        showMainScreen();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed here too, for an activity that goes before consent ever came;
        // otherwise it would stay registered with PrivacyManager2.
        PrivacyManager2.getInstance().removeOnPrivacyAgreedListener(this);
        super.onDestroy();
    }

    /**
     * With a book open, back goes to the reader first; then a quit-on-back book quits, and any other
     * is left for the main screen as it was, which the activity's own content shows again.
     */
    @Override
    public void onBackPressed() {
        ContentController content = getContentController();
        if (content != null && content.getReader() != null) {
            if (content.getReader().requestBack()) {
                return;
            }
            // Before consent there is no main screen to return to, so back falls through to the
            // activity.
            if (!content.isQuitOnBack() && mainController != null) {
                // A plain controller replaces the reader's, and the main screen's view, kept since
                // showMainScreen, is shown again.
                setContentController(new ContentController(this));
                setContentView(mainScreen);
                return;
            }
        } else if (mainController != null && mainController.onBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until consent; resume and configuration changes reach the main screen only once it
        // exists.
        if (mainController != null) {
            mainController.onActivityResumed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mainController != null) {
            mainController.onConfigurationChanged(newConfig);
        }
    }

    private void showMainScreen() {
        // There is only one main screen: a later call, such as agreeing after reading on without
        // consent, keeps the first one.
        if (mainController != null) {
            return;
        }
        setContentView(R.layout.main__activity);
        mainScreen = findViewById(R.id.main__page_host);
        mainController = new MainController(this, mainScreen);
        registerFeature(mainController);
    }
}
