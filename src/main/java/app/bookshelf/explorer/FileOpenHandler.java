/*
 * Callbacks for opening a file browser or a single file path.
 */
package app.bookshelf.explorer;

import framework.page.GuideListener;

public interface FileOpenHandler extends GuideListener{
    void openFileBrowser();

    void openFilePath(String absolutePath);
}
