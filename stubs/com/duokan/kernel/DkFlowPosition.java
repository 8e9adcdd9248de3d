package com.duokan.kernel;

/**
 * Stand-in for the native book engine's flow position (chapter, paragraph, atom); the engine
 * is not rebuilt, so this only carries the three indices.
 */
public class DkFlowPosition {
    public long mChapterIndex;
    public long mParaIndex;
    public long mAtomIndex;

    public DkFlowPosition() {
    }

    public DkFlowPosition(long chapterIndex, long paraIndex, long atomIndex) {
        mChapterIndex = chapterIndex;
        mParaIndex = paraIndex;
        mAtomIndex = atomIndex;
    }
}
