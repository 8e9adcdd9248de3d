/*
 * Declares per-path range lookup and filling through a PositionIndexMap, node resolution, resource
 * loading from a ResourceInfo, and digest retrieval for everything or for one path.
 */
package app.document.view.spread;

public interface ResourceLoader {
	public long[][] getRanges(EpubDocument document, String path, PositionIndexMap positionIndexMap);
	
	public void fillRanges(EpubDocument document, String path, PositionIndexMap positionIndexMap, long[][] span);
	
	public DefaultPageFlow resolveNode(EpubDocument document, DefaultPageFlow node);
	
	public LayoutNode loadResource(ResourceInfo info, boolean first);

	public byte[][] getDigests();
	
	public byte[][] getDigestsFor(String path);
}
