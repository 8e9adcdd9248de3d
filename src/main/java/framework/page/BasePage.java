package framework.page;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A page of the app: a content view made with its host as context, and the pages inside it (its
 * sub-pages). A page is attached while it belongs to a page that is, or is a root of the host; it
 * is active while it is attached, its parent has activated it and the parent is active. Back goes
 * to the active sub-pages first, the last added first.
 */
public class BasePage {
    private final PageHost context;
    private final ArrayList<BasePage> subControllers = new ArrayList<>();
    private BasePage parent = null;
    private View contentView = null;
    /**
     * activated: the parent asked for it; active: also attached, with an active parent.
     */
    private boolean activated = false;
    private boolean active = false;
    private boolean attached = false;
    /**
     * Lets onActive tell the first activation from later ones.
     */
    private boolean everActive = false;

    public BasePage(PageHost context) {
        this.context = context;
    }

    /** Runs the runnable on the UI thread after the delay. */
    public void runLater(Runnable runnable, long delayMillis) {
        app.reader.common.util.UiThread.postDelayed(runnable, delayMillis);
    }

    /** A page whose view is the layout's. */
    public BasePage(PageHost context, int layoutId) {
        this(context);
        setContentView(layoutId);
    }

    public PageHost getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public android.graphics.drawable.Drawable getDrawable(int resId) {
        return getContext().getDrawable(resId);
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... args) {
        return context.getString(resId, args);
    }

    public void setContentView(View view) {
        contentView = view;
    }

    public void setContentView(int layoutId) {
        // Inflated without a parent, so the root's layout attributes are dropped until the view is
        // added.
        setContentView(LayoutInflater.from(context).inflate(layoutId, null));
    }

    public View getContentView() {
        return contentView;
    }

    public View findViewById(int id) {
        View view = getContentView();
        return view == null ? null : view.findViewById(id);
    }

    public BasePage getParent() {
        return parent;
    }

    public List<BasePage> getSubControllers() {
        // A read-only view of the live list; it changes as pages are added or removed.
        return Collections.unmodifiableList(subControllers);
    }

    public boolean addSubController(BasePage sub) {
        // A page has one parent: one that already has a parent is refused.
        if (sub.parent != null) {
            return false;
        }
        subControllers.add(sub);
        sub.parent = this;
        // A sub-page added to an attached page is attached at once, but not active until activate
        // is called.
        if (attached) {
            sub.attach();
        }
        return true;
    }

    public boolean removeSubController(BasePage sub) {
        if (sub.parent != this) {
            return false;
        }
        // Deactivated before detach, so onDeactive runs while the page is still attached.
        deactivate(sub);
        if (sub.attached) {
            sub.detach();
        }
        subControllers.remove(sub);
        sub.parent = null;
        return true;
    }

    public boolean activate(BasePage sub) {
        if (sub.parent != this) {
            return false;
        }
        sub.activated = true;
        // Only an active parent passes activity on; otherwise the mark waits for the parent's own
        // activation.
        if (active && !sub.active) {
            sub.setActive(true);
        }
        return true;
    }

    public boolean deactivate(BasePage sub) {
        if (sub.parent != this) {
            return false;
        }
        sub.activated = false;
        if (sub.active) {
            sub.setActive(false);
        }
        return true;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAttached() {
        return attached;
    }

    /** Back on this page: the active sub-pages take it first, then {@link #onBack}. */
    public boolean requestBack() {
        // Newest first, so the top-most sub-page takes back before those under it.
        for (int i = subControllers.size() - 1; i >= 0; i--) {
            BasePage sub = subControllers.get(i);
            if (sub.active && sub.requestBack()) {
                return true;
            }
        }
        return onBack();
    }

    private final List<Runnable> beforeDetach = new ArrayList<>();

    /** Asks the parent to take this page away; false when it keeps it. */
    public boolean requestDetach() {
        // A page without a parent stays; otherwise the parent decides in onRequestDetach.
        return parent != null && parent.onRequestDetach(this);
    }

    /** A menu shown as this page asks to be hidden: it is taken away like any page. */
    public boolean requestHideMenu() {
        return requestDetach();
    }

    protected boolean onRequestDetach(BasePage sub) {
        return false;
    }

    protected boolean onBack() {
        return false;
    }

    protected void onActive(boolean firstTime) {
    }

    protected void onDeactive() {
    }

    protected void onAttachToStub() {
    }

    protected void onDetachFromStub() {
    }

    /** The activity of the page's host, or null. */
    public android.app.Activity getActivity() {
        // Walks the ContextWrapper bases until an Activity; a context that is no wrapper ends the
        // walk with null.
        for (android.content.Context c = context; c instanceof android.content.ContextWrapper;
                c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c instanceof android.app.Activity) {
                return (android.app.Activity) c;
            }
        }
        return null;
    }

    /** How many pages show over this one (its sub-pages). */
    public int getPopupCount() {
        // Counts every sub-page, active or not.
        return subControllers.size();
    }

    /** The activity came back to the front (after another app, say). */
    protected void onActivityResumed() {
        // Loops over a copy, so a callback can add or remove sub-pages.
        for (BasePage sub : new ArrayList<>(subControllers)) {
            sub.onActivityResumed();
        }
    }

    /** The system asks for memory back (a {@code ComponentCallbacks2} level). */
    protected void onTrimMemory(int level) {
        for (BasePage sub : new ArrayList<>(subControllers)) {
            sub.onTrimMemory(level);
        }
    }

    protected void onActivityConfigurationChanged(Configuration conf) {
        for (BasePage sub : new ArrayList<>(subControllers)) {
            sub.onActivityConfigurationChanged(conf);
        }
    }

    final void attach() {
        if (attached) {
            return;
        }
        attached = true;
        if (this instanceof GuideListener) { // a page that offers a feature: found through its host while attached
            context.registerFeature(this);
        }
        // The page's own attach runs before its sub-pages', so a parent is ready before its
        // children.
        onAttachToStub();
        for (BasePage sub : new ArrayList<>(subControllers)) {
            sub.attach();
        }
    }

    /** Runs the step when the page is next taken away (once). */
    public void runBeforeDetach(Runnable step) {
        beforeDetach.add(step);
    }

    final void detach() {
        if (!attached) {
            return;
        }
        // Each step is removed before it runs, so it runs once; steps added meanwhile wait for the
        // next detach.
        for (Runnable step : new ArrayList<>(beforeDetach)) {
            beforeDetach.remove(step);
            step.run();
        }
        // Sub-pages detach first, while this page is still attached; onDetachFromStub runs last.
        for (BasePage sub : new ArrayList<>(subControllers)) {
            sub.detach();
        }
        attached = false;
        context.unregisterFeature(this);
        onDetachFromStub();
    }

    final void setActive(boolean value) {
        // Nothing changes when the state is already value; a detached page cannot become active.
        if (value == active || (value && !attached)) {
            return;
        }
        if (value) {
            active = true;
            boolean firstTime = !everActive;
            everActive = true;
            onActive(firstTime);
            for (BasePage sub : new ArrayList<>(subControllers)) {
                // Re-checks active, since a callback may have deactivated this page meanwhile.
                if (sub.activated && active) {
                    sub.setActive(true);
                }
            }
        } else {
            // Sub-pages go inactive before this page; their activated mark is kept, so they return
            // with it.
            for (BasePage sub : new ArrayList<>(subControllers)) {
                sub.setActive(false);
            }
            active = false;
            onDeactive();
        }
    }
}
