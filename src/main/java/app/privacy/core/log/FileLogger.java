package app.privacy.core.log;

import java.io.File;

/** A log kept in a file: the file that it writes to. */
public class FileLogger {
    private File file;

    /**
     * The file stays null until this is called.
     */
    public void setFile(File file) {
        this.file = file;
    }
}
