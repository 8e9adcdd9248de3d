/*
 * Builds and holds a tree of named nodes that groups books. buildTree files each book under a
 * top-level child of an unnamed root, then along child paths taken from the book's label arrays,
 * and adds the book to every node on those paths. Children keep their insertion order until
 * sortChildren reorders the whole subtree. Items sit in a linked list whose array copy is cached
 * for indexed reads and dropped on every add or sort. Nodes are filled only through buildTree,
 * since adding children and items is private.
 */
package app.cloud.books;

import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.reader.core.util.Strings;

public class CategoryNode {
    private final ArrayList<CategoryNode> children = new ArrayList();
    /**
     * Array copy of items that getItem reads; null means it must be rebuilt from the list.
     */
    private TitledItem[] itemCache = null;
    private final LinkedList<TitledItem> items = new LinkedList();
    private final String name;

    /**
     * Each label is a path of names below the book's top-level node, so {"Fiction","Crime"} puts
     * the book in Fiction and in Fiction/Crime. nodes collects the nodes already given the current
     * book, so two labels that share a prefix add the book to that prefix only once.
     */
    public static CategoryNode buildTree(List<BookItem> books) {
        CategoryNode root = new CategoryNode("");
        LinkedList nodes = new LinkedList();
        for (BookItem book : books) {
            CategoryNode node;
            if (book instanceof PageRef) {
                node = root.getOrAddChild(Strings.resolve(""));
            } else {
                node = root.getOrAddChild(Strings.resolve(""));
            }
            node.addItem(book);
            String[][] labels = book.getLabels();
            if (labels != null) {
                int num = 0;
                for (int i = 0; i < labels.length; i++) {
                    String[] label = labels[i];
                    if (label != null) {
                        // An incomplete label is used only if it is the last one and no label was used before
                        if (!allNonEmpty(label)) {
                            if (i < labels.length - 1 || num != 0) {
                                continue;
                            }
                            // A last, incomplete label with a non-empty first name becomes that
                            // name twice, so {"Poetry", ""} files the book under Poetry and
                            // Poetry/Poetry; a label with an empty first name is walked unchanged.
                            if (!TextUtils.isEmpty(label[0])) {
                                label = new String[]{label[0], label[0]};
                            }
                        }
                        // Counts the labels actually used, which is what keeps a later incomplete
                        // label out.
                        num++;
                        CategoryNode cursor = node;
                        for (String name2 : label) {
                            cursor = cursor.getOrAddChild(name2);
                            // contains compares by equals, which CategoryNode does not override,
                            // so this tests for the same node object.
                            if (!nodes.contains(cursor)) {
                                cursor.addItem(book);
                                nodes.add(cursor);
                            }
                        }
                    }
                }
            }
            // Emptied for each book so the next book can be added to the same nodes.
            nodes.clear();
        }
        return root;
    }

    public CategoryNode(String name) {
        this.name = name;
    }

    private void addItem(TitledItem item) {
        this.items.add(item);
        this.itemCache = null;
    }

    /**
     * Rebuilt only after addItem or sortItems has set the cache to null, so repeated getItem calls
     * share one array.
     */
    private TitledItem[] toItemArray() {
        if (this.itemCache == null) {
            this.itemCache = (TitledItem[]) this.items.toArray(new TitledItem[0]);
        }
        return this.itemCache;
    }

    private static boolean allNonEmpty(String[] labels) {
        for (String label : labels) {
            if (TextUtils.isEmpty(label)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search by exact name; a missing child is appended, so child order follows first
     * appearance in the books until sorted.
     */
    private CategoryNode getOrAddChild(String name) {
        CategoryNode child = findChild(name);
        if (child == null) {
            child = new CategoryNode(name);
            this.children.add(child);
        }
        return child;
    }

    public String getName() {
        return this.name;
    }

    public CategoryNode getChild(int index) {
        return (CategoryNode) this.children.get(index);
    }

    public CategoryNode findChild(String name) {
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            CategoryNode child = (CategoryNode) it.next();
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public void sortChildrenByName(final Collator collator) {
        sortChildren(new Comparator<CategoryNode>() {
            public int compare(CategoryNode first, CategoryNode second) {
                return collator.compare(first.getName(), second.getName());
            }
        });
    }

    /**
     * Sorts this node's children, then recurses, so one call orders every level below.
     */
    public void sortChildren(Comparator<CategoryNode> cmp) {
        Collections.sort(this.children, cmp);
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((CategoryNode) it.next()).sortChildren(cmp);
        }
    }

    public int childCount() {
        return this.children.size();
    }

    /**
     * Indexes the cached array; an index outside 0 to itemCount()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public TitledItem getItem(int index) {
        return toItemArray()[index];
    }

    public void sortItemsByTitle(final Collator collator) {
        sortItems(new Comparator<TitledItem>() {
            public int compare(TitledItem first, TitledItem second) {
                return collator.compare(first.getTitle(), second.getTitle());
            }
        });
    }

    /**
     * Clears the cache after sorting so getItem sees the new order; every descendant is sorted
     * with the same comparator.
     */
    public void sortItems(Comparator<TitledItem> cmp) {
        Collections.sort(this.items, cmp);
        this.itemCache = null;
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            ((CategoryNode) it.next()).sortItems(cmp);
        }
    }

    /**
     * Returns a fresh array, so changing it does not alter the tree's children.
     */
    public CategoryNode[] getChildren() {
        return (CategoryNode[]) this.children.toArray(new CategoryNode[0]);
    }

    public int itemCount() {
        return this.items.size();
    }
}
