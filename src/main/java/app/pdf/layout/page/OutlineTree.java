package app.pdf.layout.page;

/**
 * Document outline made of {@link OutlineNode} items.
 */
public abstract class OutlineTree {

	protected OutlineTree() {
	}

	/**
	 * Returns the title of this outline.
	 *
	 * @return the title of this outline
	 */
	public abstract String getTitle();

	/**
	 * Sets a new title for this outline.
	 *
	 * @param title new title of this tree
	 */
	public abstract void setTitle(String title);

	/**
	 * Returns the nodes of this outline.
	 *
	 * @return array of nodes
	 */
	public abstract OutlineNode[] getNodes();

	/**
	 * Returns the number of nodes in this outline.
	 *
	 * @return number of outline entries
	 */
	public abstract int getCount();

	/**
	 * Looks up the node for the given position and returns the entry of {@link #getNodes()} at that node's index.
	 *
	 * @param pos is the position to determine the outline entry.
	 * @return outline entry associated with this position, or null.
	 */
	public OutlineNode findNodeAt(Position pos) {
		OutlineNode n = findNodeAfter(pos);
		if (n == null) { return null; }
		int index = n.getIndex();
		return getNodes()[index];
	}

	/**
	 * Returns the outline entry for the given position.
	 *
	 * @param pos is position to find the entry for.
	 * @return outline entry, may be null.
	 */
	public abstract OutlineNode findNodeAfter(Position pos);

	/**
	 * Returns the outline entry that follows the given entry.
	 *
	 * @param current the current hierarchy node object.
	 * @return node next to given node, may be null.
	 */
	public OutlineNode findNext(OutlineNode current) {
		if (null == current) { return null; }
		return findNextAfter(getNodes(), current);
	}

	/**
	 * Returns the outline entry that precedes the given entry.
	 *
	 * @param current the current hierarchy node object.
	 * @return node previous to given node, may be null.
	 */
	public OutlineNode findPrevious(OutlineNode current) {
		if (null == current) { return null; }
		return findLastBefore(getNodes(), current);
	}

	/**
	 * Returns the last open node before the first one that matches the given part, descending into its children
	 * where possible.
	 *
	 * @param nodes nodes to search.
	 * @param s     document part to match.
	 * @return the node found if any, otherwise null
	 */
	protected OutlineNode findFirstMatching(OutlineNode[] nodes, PdfContainer s) {
		assert nodes != null;
		assert s != null;
		assert nodes.length > 0;
		OutlineNode match = null;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].isOpen()) {
				if (matches(nodes[i], s)) {
					break;
				} else {
					match = nodes[i];
				}
			}
		}
		if (match != null && match.getChildren().length > 0) {
			OutlineNode sub = findFirstMatching(match.getChildren(), s);
			if (sub != null) return sub;
		}
		return match;
	}

	/**
	 * Returns the first open node, searched recursively, whose ordinal is greater than that of {@code curr}.
	 *
	 * @param nodes the hierarchy nodes list to find the next node within.
	 * @param curr  the current hierarchy node to find the next node in nodes list for.
	 * @return node next to {@code curr}, may be null.
	 */
	protected OutlineNode findNextAfter(OutlineNode[] nodes, OutlineNode curr) {
		assert nodes != null;
		assert nodes.length > 0;
		OutlineNode next = null;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i].isOpen()) {
				if (nodes[i].getOrdinal() > curr.getOrdinal()) { next = nodes[i]; }
				if (next != null) break;
				if (nodes[i].getChildCount() > 0) next = findNextAfter(nodes[i].getChildren(), curr);
				if (next != null) break;
			}
		}
		return next;
	}

	/**
	 * Returns the last open node, searched recursively in reverse order, whose ordinal is less than that of
	 * {@code curr}.
	 *
	 * @param nodes nodes list to find the node in.
	 * @param curr  node to find the previous node of in nodes.
	 * @return node previous to {@code curr}, may be null.
	 */
	protected OutlineNode findLastBefore(OutlineNode[] nodes, OutlineNode curr) {
		assert nodes != null;
		assert nodes.length > 0;
		OutlineNode last = null;
		for (int i = nodes.length - 1; i >= 0; i--) {
			if (nodes[i].isOpen()) {
				if (nodes[i].getChildCount() > 0) { // Go down
					last = findLastBefore(nodes[i].getChildren(), curr);
				}
				if (last != null) break;
				if (nodes[i].getOrdinal() < curr.getOrdinal()) { last = nodes[i]; }
				if (last != null) break;
			}
		}
		return last;
	}

	/**
	 * Tests if the given outline node matches given PDF document part.
	 *
	 * @param node   outline node to test.
	 * @param theSel PDF document part.
	 * @return true if node matches, false otherwise.
	 */
	protected abstract boolean matches(OutlineNode node, PdfContainer theSel);
}
