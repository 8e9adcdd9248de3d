/*
 * Implements the logging sink around a file logger that the constructor points at the given file
 * before any log call can arrive.
 */
package app.privacy.reader.common.async.work;

import java.io.File;

import app.privacy.core.log.FileLogger;

public class PageObject implements LoadTask {

    private final FileLogger logger = new FileLogger();

    public PageObject(File file) {
        logger.setFile(file);
    }

    @Override
    public void log(String tag, String message, Throwable throwable) {
    }
}
