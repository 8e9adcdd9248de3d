/*
 * Hosts one content controller as a registered feature and closes the old one when it swaps. The
 * controller's quit-on-back flag decides whether Back finishes the activity. It also registers a
 * displayer that puts reading tips over the content view, and it sends layout inflation through a
 * cached logging inflater while the auto logger exists.
 */
package app.ebook.core.host;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.duokan.reader.ReaderEnv;

import app.privacy.ContentController;
import app.reader.core.lifecycle.PayActivity;
import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import app.ui.welcome.ReadingGuideProvider;
import app.ui.welcome.UserGuideDisplayer;
import app.view.autolog.AutoLogger;
import app.view.autolog.LogLayoutInflater;

/**
 * An activity that shows one content controller at a time.
 */
public abstract class ManagedActivity extends PayActivity {
    private ContentController contentController;
    private LayoutInflater inflater;

    /** The reading tips: a gesture or a screen asks for one, which shows over the activity's content. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ReadingGuideProvider guides = new ReadingGuideProvider(this);
        // Registered as a feature so that other code can ask this activity for a tip. The
        // provider's handleGuideTrigger decides whether the step shows, and only then is its view
        // added under android.R.id.content.
        registerFeature(new UserGuideDisplayer() {
            @Override
            public void show(Context context, UserGuideStep guide) {
                if (guides.handleGuideTrigger(context, guide)) {
                    guides.createGuideView((ViewGroup) findViewById(android.R.id.content), guide);
                }
            }
        });
    }

    public ContentController getContentController() {
        return contentController;
    }

    public void setContentController(ContentController controller) {
        // The old controller is unregistered and closed before the new one is registered, so both
        // are not registered together; passing null just clears it.
        if (contentController != null) {
            unregisterFeature(contentController);
            contentController.close();
        }
        contentController = controller;
        if (controller != null) {
            registerFeature(controller);
            // Book opens are counted only for controllers that carry a book.
            if (controller.getBook() != null) {
                ReaderEnv.get().increaseBookOpenTimes();
            }
        }
    }

    /** The activity's layouts are inflated through the auto log, which tracks the views they make. */
    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name) && AutoLogger.getInstance() != null) {
            // Built once and then reused; when the auto logger is absent, the platform inflater is
            // returned and nothing is cached.
            if (inflater == null) {
                inflater = new LogLayoutInflater((LayoutInflater) super.getSystemService(name), this, AutoLogger.getInstance().getViewTracker());
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    @Override
    public void onBackPressed() {
        if (contentController != null && contentController.isQuitOnBack()) {
            finish();
            return;
        }
        super.onBackPressed();
    }
}
