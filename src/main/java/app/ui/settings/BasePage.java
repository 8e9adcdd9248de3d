package app.ui.settings;

import android.app.Activity;
import android.content.Intent;

import app.reader.core.lifecycle.PayActivity;
import framework.page.PageHost;

/**
 * A settings page that may take itself away (selfNavigate: back asks its parent to detach it) and
 * hears the activity's results while it is attached (a photo taken or picked for it).
 */
public class BasePage extends framework.page.BasePage {
    private final boolean selfNavigate;
    /**
     * One listener for the page's life, so the same reference is added on attach and removed on
     * detach.
     */
    private final PayActivity.ActivityResultListener resultListener = new PayActivity.ActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            BasePage.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    public BasePage(PageHost host, boolean selfNavigate) {
        super(host);
        this.selfNavigate = selfNavigate;
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        Activity activity = getActivity();
        // Only a PayActivity hands results on; in any other activity the page hears none.
        if (activity instanceof PayActivity) {
            ((PayActivity) activity).addOnActivityResultListener(resultListener);
        }
    }

    @Override
    protected void onDetachFromStub() {
        Activity activity = getActivity();
        // Removed before the superclass detaches, the reverse of attaching.
        if (activity instanceof PayActivity) {
            ((PayActivity) activity).removeOnActivityResultListener(resultListener);
        }
        super.onDetachFromStub();
    }

    @Override
    protected boolean onBack() {
        // With selfNavigate the page takes itself away on back instead of the default handling.
        return selfNavigate ? requestDetach() : super.onBack();
    }

    /** A result that an activity started for this page gave back. */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
