package app.pdf.layout.page;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A node of an outline tree.
 */
public abstract class OutlineNode {

	private OutlineNode[] children = null;

	// Lazily builds the depth-first list of all descendants.
	private void ensureFlattened() {
		if (children != null) return;
		final LinkedList<OutlineNode> list = new LinkedList<>();
		list.addAll(Arrays.asList(getChildren()));
		final ListIterator<OutlineNode> iterator = list.listIterator();
		while (iterator.hasNext()) {
			final OutlineNode e = iterator.next();
			OutlineNode[] siblings = e.getChildren();
			for (int i = siblings.length - 1; i >= 0; --i) {
				iterator.add(siblings[i]);
				iterator.previous();
			}
		}
		children = list.toArray(new OutlineNode[0]);
	}

	public abstract PageLink getRange();

	public int getDescendantCount() {
		ensureFlattened();
		return children.length;
	}

	/**
	 * Tells whether the given node is this node or one of its descendants.
	 */
	public boolean contains(OutlineNode node) {
		if (node == this) return true;
		for (OutlineNode n : getChildren()) {
			if (n.contains(node)) { return true; }
		}
		return false;
	}

	public OutlineNode[] getDescendants() {
		ensureFlattened();
		return children;
	}

	public abstract int getOrdinal();

	public abstract int getIndex();

	/**
	 * Returns destination anchor where this hierarchy node leads to.
	 */
	public abstract Anchor getDestination();

	/**
	 * Returns the outline title.
	 *
	 * @return outline title.
	 */
	public abstract String getTitle();

	public abstract boolean isOpen();

	public abstract int getPageIndex();

	/**
	 * Returns the number of children of this node.
	 *
	 * @return children count.
	 */
	public abstract int getChildCount();

	/**
	 * Returns the direct children of this node.
	 */
	public abstract OutlineNode[] getChildren();


}
