package app.privacy;

import android.os.Bundle;

import app.ebook.core.host.ManagedActivity;

/**
 * The activity that books open in: it shows the book being read.
 */
public class ReaderActivity extends ManagedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The book being read, where there is one; else the activity's own content.
        BookDocument current = BookDocument.create(this, "");
        setContentController(current != null ? current : BookDocument.create(this));
    }
}
