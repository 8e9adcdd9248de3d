package app.pdf.layout.page;

/**
 * A position in the document that can be ordered against other positions.
 */
public abstract class Position {

	public abstract boolean isStart();

	public abstract boolean isAt(long displayPage);

	/**
	 * Tests if this position is before the given one.
	 *
	 * @param pos the position to compare with.
	 * @return <code>true</code> if this position is before {@code pos}, <code>false</code> otherwise
	 */
	public abstract boolean isBefore(Position pos);

	/**
	 * @return <code>true</code> if {@link #isEnd()} is false.
	 */
	public final boolean isNotEnd() {
		return !isEnd();
	}

	/**
	 * @param succ the position to compare with.
	 * @return <code>true</code> if this position is before or equal to {@code succ}, <code>false</code> otherwise.
	 */
	public boolean isBeforeOrEqual(Position succ) {
		return isBefore(succ) || equals(succ);
	}

	public abstract boolean isEnd();

	/**
	 * Tests if this position is after the given one.
	 *
	 * @param pred the position to compare with.
	 * @return <code>true</code> if this position is after {@code pred}, <code>false</code> otherwise.
	 */
	public abstract boolean isAfter(Position pred);

	public abstract boolean isFinite();

	/**
	 * @param succ the position to compare with.
	 * @return <code>true</code> if this position is after or equal to {@code succ}, <code>false</code> otherwise.
	 */
	public boolean isAfterOrEqual(Position succ) {
		return isAfter(succ) || equals(succ);
	}

	public abstract boolean isUnbounded();

	/**
	 * Whether this position is known in the current layout; a position that waits on the layout
	 * (a page not yet laid out) overrides this.
	 */
	public boolean isReady() {
		return true;
	}
}
