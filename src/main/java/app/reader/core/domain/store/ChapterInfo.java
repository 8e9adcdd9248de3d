package app.reader.core.domain.store;

/**
 * What the reader knows of one chapter's text: the length of each of its paragraphs, by which the
 * idea icons of a page are placed.
 */
public class ChapterInfo {
    private final int[] paraLengths;

    public ChapterInfo(int[] paraLengths) {
        // With no lengths given, every paragraph reads as length 0.
        this.paraLengths = paraLengths == null ? new int[0] : paraLengths;
    }

    /** The length of the paragraph, or 0 for one the chapter doesn't have. */
    public int getParaLength(long paraIndex) {
        // Checked while the index is still a long, so the cast below can't wrap.
        if (paraIndex < 0 || paraIndex >= paraLengths.length) {
            return 0;
        }
        return paraLengths[(int) paraIndex];
    }
}
