/*
 * Runs on the thread pool: adds the open book's single file through PageRange's addFiles, then
 * runs the prompt's follow-up on that same worker thread.
 */
package app.reader.core.ui.reading;

import app.book.model.PageRange;
import java.io.File;

class BookFileAddTask implements Runnable {
    final AddToShelfPromptListener outer;

    BookFileAddTask(AddToShelfPromptListener r1) {
        this.outer = r1;
    }

    @Override
    public void run() {
        PageRange.getInstance().addFiles(new File[]{this.outer.outer.book.getBookFile()});
        this.outer.next.run();
    }
}
