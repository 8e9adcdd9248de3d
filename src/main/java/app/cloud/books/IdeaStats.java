package app.cloud.books;

import android.util.LongSparseArray;

import java.util.LinkedHashMap;

import app.document.view.spread.FlowPosition;

/** How many ideas a book's readers left: by chapter, and at each anchored position. */
public class IdeaStats {
    /**
     * Counts keyed by chapter index; a chapter missing from the array reads as 0.
     */
    private final LongSparseArray<Integer> chapterCounts;
    /**
     * getPositionCounts hands back this same map, so changes made through it show here too.
     */
    private final LinkedHashMap<FlowPosition, Integer> positionCounts;

    public IdeaStats(LongSparseArray<Integer> chapterCounts, LinkedHashMap<FlowPosition, Integer> positionCounts) {
        this.chapterCounts = chapterCounts;
        this.positionCounts = positionCounts;
    }

    /** The ideas in the chapter (0 for a chapter with none). */
    public int getChapterCount(long chapterIndex) {
        return chapterCounts.get(chapterIndex, 0);
    }

    public LinkedHashMap<FlowPosition, Integer> getPositionCounts() {
        return positionCounts;
    }
}
