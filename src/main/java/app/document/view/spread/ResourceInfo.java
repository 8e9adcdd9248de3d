/*
 * Copies a kernel resource descriptor into final fields: its kind, pack and resource URIs,
 * checksum and size, a low-quality variant's URI, checksum and size, and a DRM flag. Identity is
 * keyed on the pack URI alone.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeResourceDescriptor;

public class ResourceInfo {
	public final ResourceType type;
	public final String packUri;
	public final String resourceUri;
	public final String resourceMd5;
	public final long resourceSize;
	public final String lowQualityUri;
	public final String lowQualityMd5;
	public final long lowQualitySize;
	public final boolean hasDrm;

	protected ResourceInfo(DkeResourceDescriptor descriptor) {
		// Numeric kernel types map as 0 STRUCT, 1 TEXT, 2 IMAGE, 3 FONT and 4 MEDIA; any other
		// value, such as 7, becomes UNKNOWN.
		switch (descriptor.resourceType) {
		case 1:
			this.type = ResourceType.TEXT;
			break;

		case 3:
			this.type = ResourceType.FONT;
			break;

		case 2:
			this.type = ResourceType.IMAGE;
			break;

		case 4:
			this.type = ResourceType.MEDIA;
			break;

		case 0:
			this.type = ResourceType.STRUCT;
			break;

		default:
			this.type = ResourceType.UNKNOWN;
		}

		this.packUri = descriptor.packUri;
		this.resourceUri = descriptor.resourceUri;
		this.resourceMd5 = descriptor.resourceMd5;
		this.resourceSize = descriptor.resourceSize;
		this.lowQualityUri = descriptor.lowQualityUri;
		this.lowQualityMd5 = descriptor.lowQualityMd5;
		this.lowQualitySize = descriptor.lowQualitySize;
		this.hasDrm = descriptor.hasDrm;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		
		if(getClass() != obj.getClass())
			return false;
		
		ResourceInfo that = (ResourceInfo)obj;
		return packUri.equals(that.packUri);
	}
	
	@Override
	public int hashCode() {
		return packUri.hashCode();
	}
}
