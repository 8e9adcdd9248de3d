package app.view.autolog;

import android.view.View;

/**
 * Callback that turns one view into a log entry; AutoLogger implements it.
 */
public interface ViewVisitor {
    void visit(View view);
}
