/*
 * Immutable reading record whose fields are copied once from a ReadRecordBuilder. toString joins
 * labelled title, author, start time, end time and duration; url is not included in it.
 */
package app.book.model;

import app.reader.core.util.Strings;

public class ReadRecord {
    public final String title;
    public final String author;
    public final long   startTime;
    public final long   endTime;
    public final long   duration;
    public final String url;
    /**
     * Package-private, so records are made through ReadRecordBuilder.build, which passes the
     * builder itself.
     */
    ReadRecord(ReadRecordBuilder builder) {
        this.title = builder.title;
        this.author = builder.author;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.duration = builder.duration;
        this.url = builder.url;
    }
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(Strings.decode("")).append(this.title);
        stringBuilder.append(Strings.decode("")).append(this.author);
        stringBuilder.append(Strings.unscramble("")).append(this.startTime);
        stringBuilder.append(Strings.unscramble("")).append(this.endTime);
        stringBuilder.append(Strings.decode("")).append(this.duration);
        return stringBuilder.toString();
    }
}
