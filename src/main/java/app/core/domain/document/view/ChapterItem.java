package app.core.domain.document.view;

/**
 * One entry of a chapter of a laid-out book: the chapter's index and the entry's place in it.
 */
public class ChapterItem {
    public final long chapterIndex;
    public final long index;

    /**
     * Both values are fixed once the item is made.
     */
    public ChapterItem(long chapterIndex, long index) {
        this.chapterIndex = chapterIndex;
        this.index = index;
    }
}
