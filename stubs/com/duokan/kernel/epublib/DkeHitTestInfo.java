package com.duokan.kernel.epublib;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.DkStream;

/**
 * Stand-in for the native book engine's hit-test record of an EPUB page (what lies under a point);
 * the engine is not rebuilt, so pages never report one.
 */
public class DkeHitTestInfo {
    /** What lies there: an image, a footnote, a media, an inline image and so on. */
    public int mObjType;
    public DkBox mBoundingBox;
    public DkBox mClipBox;
    public Matrix mPageMatrix;
    public String mSrcImagePath;
    public int mSrcImageWidth;
    public int mSrcImageHeight;
    public String mMainTitle;
    public String mSubTitle;
    public String mAltText;
    /** The page shown instead of the object, or null for none. */
    public DkeFlexPage mAltPage;
    public MediaInfo mMediaInfo;

    /** The transform of the object on its page. */
    public static class Matrix {
        public double mM11;
        public double mM12;
        public double mM21;
        public double mM22;
    }

    /** An audio or video object: its sources, its title and its posters. */
    public static class MediaInfo {
        public String mTitle;
        public MediaSource[] mMediaSources = new MediaSource[0];
        public PosterData[] mPosterData = new PosterData[0];
    }

    public static class MediaSource {
        public int mMimeType;
        public String mUrl;
        public DkStream mStream;
    }

    public static class PosterData {
        public byte[] mData;
    }
}
