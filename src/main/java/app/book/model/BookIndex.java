/*
 * Gathers shelf books, hidden books, pages, hidden pages and selected items from their singletons
 * into lists, then keys them into maps for lookup by id and by kind. loadSources must run before
 * buildIndexes, and both before any lookup, or every lookup finds nothing. Cloud maps are
 * consulted before local ones, so a key present in both resolves to the cloud entry.
 */
package app.book.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.cloud.books.PageRef;
import app.cloud.books.BookRegistry;

public class BookIndex {
    private final ArrayList<BookRef> cloudBooks;
    private final ArrayList<BookRef> localBooks;
    private final ArrayList<PageRef> cloudFiles;
    private final ArrayList<PageRef> localFiles;
    private final ArrayList<ItemResult> certifications;
    private final HashMap<String, BookRef> cloudBookIndex;
    private final HashMap<String, BookRef> localBookIndex;
    private final HashMap<String, PageRef> cloudFileIndex;
    private final HashMap<String, PageRef> localFileIndex;
    private final HashMap<String, ItemResult> certificationIndex;

    public BookRef findBook(String id) {
        BookRef cloudBook = this.cloudBookIndex.get(id);
        return (cloudBook != null) ? cloudBook : this.localBookIndex.get(id);
    }

    /**
     * Appends rather than replaces, so a second call duplicates list entries.
     */
    public void loadSources() {
        this.cloudBooks.addAll(CloudBookManager.getInstance().getShelfBooks());
        this.localBooks.addAll(CloudBookManager.getInstance().getHiddenBooks());
        this.cloudFiles.addAll(BookRegistry.getInstance().getPages());
        this.localFiles.addAll(BookRegistry.getInstance().getHiddenPages());
        this.certifications.addAll(Selection.getInstance().getSelectedItems());
    }

    /**
     * Kind 0 checks both book maps, 1 both file maps and 3 the certification map; -1, 2 and any
     * other kind return false.
     */
    public boolean hasEntry(int kind, String key) {
        if (kind == -1) {
            return false;
        }

        if (kind == 0 && (
                this.cloudBookIndex.containsKey(key) ||
                        this.localBookIndex.containsKey(key))) {
            return true;
        } else {
            if (kind == 1 && (
                    this.cloudFileIndex.containsKey(key) ||
                            this.localFileIndex.containsKey(key))) {
                return true;
            } else {
                if (kind == 3) {
                    return this.certificationIndex.containsKey(key);
                }
            }
        }

        return false;
    }

    public boolean hasBook(BookItem item) {
        return hasEntry(item.getType(), item.getKey());
    }

    public PageRef findFile(String id) {
        PageRef pageRef = this.cloudFileIndex.get(id);
        return (pageRef != null) ? pageRef : this.localFileIndex.get(id);
    }

    /**
     * Keys come from LoadTask.keyFor, or getHash for items; when two entries share a key, the
     * later one in the list replaces the earlier.
     */
    public void buildIndexes() {
        for (BookRef bookRef : this.cloudBooks) {
            this.cloudBookIndex.put(LoadTask.keyFor(bookRef), bookRef);
        }

        for (BookRef bookRef : this.localBooks) {
            this.localBookIndex.put(LoadTask.keyFor(bookRef), bookRef);
        }

        for (PageRef pageRef : this.cloudFiles) {
            this.cloudFileIndex.put(LoadTask.keyFor(pageRef), pageRef);
        }

        for (PageRef pageRef : this.localFiles) {
            this.localFileIndex.put(LoadTask.keyFor(pageRef), pageRef);
        }

        for (ItemResult itemResult : this.certifications) {
            this.certificationIndex.put(itemResult.getHash(), itemResult);
        }
    }

    /**
     * Unlike hasEntry, kinds 0 and 1 look only at the cloud maps, so an entry that exists only in
     * a local map gives false here.
     */
    public boolean containsEntry(int kind, String key) {
        if (kind == -1) {
            return false;
        } else if (kind == 0) {
            return this.cloudBookIndex.get(key) != null;
        } else if (kind == 1 && this.cloudFileIndex.containsKey(key)) {
            return this.cloudFileIndex.get(key) != null;
        } else {
            if (kind == 3) {
                return this.certificationIndex.containsKey(key);
            }
            return false;
        }
    }

    public boolean containsBook(BookItem item) {
        return containsEntry(item.getType(), item.getKey());
    }

    public BookIndex() {
        this.cloudBooks = new ArrayList<>();
        this.localBooks = new ArrayList<>();
        this.cloudFiles = new ArrayList<>();
        this.localFiles = new ArrayList<>();
        this.certifications = new ArrayList<>();
        this.cloudBookIndex = new HashMap<>();
        this.localBookIndex = new HashMap<>();
        this.cloudFileIndex = new HashMap<>();
        this.localFileIndex = new HashMap<>();
        this.certificationIndex = new HashMap<>();
    }

    /**
     * Returns the internal list itself, so changes by the caller alter what the index holds,
     * though not the certification map already built.
     */
    public List<ItemResult> getCertifications() {
        return this.certifications;
    }

    /**
     * Null when buildIndexes has not run or no item has that hash.
     */
    public ItemResult findCertification(String key) {
        return this.certificationIndex.get(key);
    }
}
