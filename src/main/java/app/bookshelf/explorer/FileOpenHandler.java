package app.bookshelf.explorer;

import app.core.app.GuideListener;

public interface FileOpenHandler extends GuideListener{
    void openFileBrowser();

    /**
     * Opens the book at this file path.
     */
    void openFilePath(String absolutePath);
}
