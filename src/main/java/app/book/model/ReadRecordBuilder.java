/*
 * Fluent builder for ReadRecord: each setter returns this so calls can be chained before build.
 * Values left unset stay at their defaults: -1 for endTime and duration, 0 for startTime and null
 * for the strings.
 */
package app.book.model;

public class ReadRecordBuilder {
    String title;
    String author;
    long   startTime;
    long   endTime = -1L;
    long   duration = -1L;
    String url;
    public ReadRecordBuilder setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }
    public ReadRecordBuilder setTitle(String title) {
        this.title = title;
        return this;
    }
    /**
     * Each call makes a new record from the current values, so the builder can be changed and
     * reused afterwards.
     */
    public ReadRecord build() {
        return new ReadRecord(this);
    }
    public ReadRecordBuilder setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }
    public ReadRecordBuilder setAuthor(String author) {
        this.author = author;
        return this;
    }
    public ReadRecordBuilder setDuration(long duration) {
        this.duration = duration;
        return this;
    }
    public ReadRecordBuilder setUrl(String url) {
        this.url = url;
        return this;
    }
}
