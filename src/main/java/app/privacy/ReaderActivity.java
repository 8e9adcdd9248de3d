package app.privacy;

import android.os.Bundle;

import app.ebook.core.host.ManagedActivity;

/**
 * The activity that books open in.
 */
public class ReaderActivity extends ManagedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentController(BookDocument.create(this));
    }
}
