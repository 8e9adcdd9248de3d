package com.duokan.kernel.epublib;

/**
 * Stand-in for the native book engine's description of one resource (text, font, image, media) of
 * an EPUB book; it only carries its fields.
 */
public class DkeResourceDescriptor {
    /** 0 structure, 1 text, 2 image, 3 font, 4 media. */
    public int resourceType;
    public String packUri;
    public String resourceUri;
    public String resourceMd5;
    public long resourceSize;
    public String lowQualityUri;
    public String lowQualityMd5;
    public long lowQualitySize;
    public boolean hasDrm;
}
