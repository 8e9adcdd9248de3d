package app.bookshelf.explorer;

import java.util.LinkedList;
import java.util.List;

public class BookGroup extends ExplorerItem {
    private List<ExplorerItem> children = new LinkedList<ExplorerItem>();

    public BookGroup() {
    }

    public BookGroup(String id, String name, long fileSize) {
        super(id, name, fileSize);
    }

    public int getSize() {
        return this.children.size();
    }

    public void add(ExplorerItem child) {
        this.children.add(child);
    }

    public List<ExplorerItem> getChildren() {
        return this.children;
    }
}
