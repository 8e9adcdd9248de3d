/*
 * A book entry that also holds an ordered list of child entries. getChildren returns the live
 * list, so edits through it change the group, and add accepts duplicates.
 */
package app.bookshelf.explorer;

import java.util.LinkedList;
import java.util.List;

public class BookGroup extends BookEntry {
    private List<BookEntry> children = new LinkedList<BookEntry>();

    public BookGroup() {
    }

    public BookGroup(String id, String name, long fileSize) {
        super(id, name, fileSize);
    }

    public int getSize() {
        return this.children.size();
    }

    public void add(BookEntry child) {
        this.children.add(child);
    }

    public List<BookEntry> getChildren() {
        return this.children;
    }
}
