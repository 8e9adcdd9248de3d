/*
 * Named factory whose createRenderer supplies a TileRenderer for drawing tiles.
 */
package app.pdf.layout.page;

public abstract class RendererProvider {
	public abstract String getName();

	public abstract TileRenderer createRenderer();
}
