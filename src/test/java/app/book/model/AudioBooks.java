package app.book.model;

import app.api.book.AudioDetail;
import app.api.book.PurchaseType;
import app.reader.core.store.api.BookInfo;
import app.reader.core.store.api.ChapterInfo;
import app.reader.core.store.api.FictionDetail;

/** Puts an audio book of the store on the shelf, as the store's detail of it gives it. */
public final class AudioBooks {
    /**
     * Static, so ids keep rising across every book created in this JVM; the first book gets 9001.
     */
    private static long lastId = 9000;

    private AudioBooks() {
    }

    /** A book of the chapters with the urls (ids 1, 2, ...; an empty url: the partner's program of that id). */
    public static CloudChapterBook create(String bookUuid, String outerId, String... urls) {
        FictionDetail detail = new FictionDetail();
        detail.mFictionInfo = new BookInfo();
        detail.mFictionInfo.mBookUuid = bookUuid;
        detail.mFictionInfo.mTitle = "An audio book";
        detail.mFictionInfo.mOnSale = true;
        detail.mChapterInfo = new ChapterInfo[urls.length];
        for (int i = 0; i < urls.length; i++) {
            ChapterInfo chapter = new ChapterInfo();
            chapter.mChapterId = String.valueOf(i + 1);
            // The outer id equals the chapter id. It is the program's chapter number in the
            // partner's url path.
            chapter.mOuterId = String.valueOf(i + 1);
            chapter.mTitle = "Chapter " + (i + 1);
            chapter.mUrl = urls[i];
            detail.mChapterInfo[i] = chapter;
        }
        AudioDetail audio = new AudioDetail(detail);
        audio.outerId = outerId;
        // The pre-increment gives each book a fresh id before it is used.
        CloudChapterBook book = (CloudChapterBook) PageRange.getInstance().newBook(BookType.ABK, ++lastId);
        book.bindDetail(audio, PurchaseType.NORMAL);
        book.setBookDetail(audio);
        // The shelf's book is returned, not the local one, and callers use it from here on.
        return (CloudChapterBook) PageRange.getInstance().addBook(book);
    }
}
