/*
 * Abstract document source exposing a root anchor, name and path.
 */
package app.pdf.layout.page;

public abstract class DocumentSource {

	public abstract Anchor getRoot();

	public abstract String getName();

	public abstract String getPath();
}
