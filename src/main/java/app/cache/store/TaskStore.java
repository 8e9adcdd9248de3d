/*
 * Declares storage for one summary object and for Book files that can be saved singly or in bulk,
 * listed, replaced or deleted by folder, and found by file id.
 */
package app.cache.store;

import java.util.Collection;

public interface TaskStore {

    void saveSummary(PageLink summary);

    PageLink getSummary();

    void saveFiles(Collection<Book> files);

    void saveFile(Book file);

    Collection<Book> listFiles(String folder);

    void replaceFiles(String folder, Collection<Book> files);

    void deleteFiles(String folder);

    Book findFile(String fileId);

}
