package app.client.reader.domain.book;

/** How long a book has been listened to or read, in milliseconds. */
public class ReadingRecord {
    /**
     * e.g. 90000 is a minute and a half.
     */
    public long duration;
}
