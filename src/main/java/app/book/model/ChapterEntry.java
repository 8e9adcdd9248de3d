package app.book.model;

/** A chapter of an audio book as the player uses it: its ids, title, speaker, length, start and the url of its file. */
public class ChapterEntry {
    public String id = "";
    public String chapterId = "";
    /** The partner's id of the chapter (its program), where the partner serves the file. */
    public String outerId = "";
    public String title = "";
    public String author = "";
    public long duration;
    public long startTime;
    /** When the chapter was last updated (seconds). */
    public long endTime;
    public String url = "";
    /**
     * -1 means the size is unknown; isDownloaded then accepts any non-empty file.
     */
    public long size = -1;

}
