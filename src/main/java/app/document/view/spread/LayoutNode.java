package app.document.view.spread;

/**
 * A node in a layout tree, with level, parent and content.
 */
public interface LayoutNode {
	public	int			getLevel( );
	public	ResourceInfo		getStyle( );
	public	boolean 		isFirst( );
	public	boolean 		isLast( );
	public	boolean			isVisible( );
	public	boolean			isEmpty( );
	public	LayoutNode		getParent( );
	public	Cursor2				getContent( );
	/** Whether the layer can be drawn (its content is at hand). */
	public	boolean			isValid( );
}
