package app.reader.core.book.cloud;

/**
 * A reading point as the cloud keeps it: the chapter, paragraph and atom read to, the chapter's label
 * and the number of chapters.
 */
public class PointLong {
    private final long index;
    private final long para;
    private final long atom;
    private final String label;
    private final int limit;

    public PointLong(long index, long para, long atom, String label, int limit) {
        this.index = index;
        this.para = para;
        this.atom = atom;
        this.label = label;
        this.limit = limit;
    }

    public long getIndex() {
        return index;
    }

    /**
     * The int count of chapters, handed out as a long.
     */
    public long getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }
}
