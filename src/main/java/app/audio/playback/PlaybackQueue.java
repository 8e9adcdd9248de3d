/*
 * Pairs a book with a chapter index as the unit the player plays, and asks the book to fetch that
 * chapter and the next. Queues come from empty() or the builder, which can copy book and index
 * from an existing queue. Equality compares book uuid and index, while isSameQueue compares
 * references, so two queues for one chapter are equal but not the same.
 */
package app.audio.playback;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ChapterEntry;
import app.book.model.CloudChapterBook;
import app.pdf.core.callback.ResultCallback;

/** What the player plays: a book from one of its chapters on. */
public class PlaybackQueue {
    public final CloudChapterBook book;
    public final int index;
    /**
     * Set by neither the constructor nor the builder, so each new queue starts at 0.
     */
    public long startTime;

    PlaybackQueue(CloudChapterBook book, int index) {
        this.book = book;
        this.index = index;
    }

    public static PlaybackQueue empty() {
        // With no book, isValid is false; currentChapter and load must not be called on it.
        return new PlaybackQueue(null, 0);
    }

    /** Whether the two are one and the same queue (a chapter played again is a new queue). */
    public static boolean isSameQueue(PlaybackQueue a, PlaybackQueue b) {
        // A reference comparison; two nulls count as the same.
        return a == b;
    }

    public boolean isValid() {
        // The index must name an existing chapter: with 5 chapters, 0 to 4 pass, while -1 and 5
        // fail.
        return book != null && index >= 0 && index < book.getChapters().size();
    }

    /** A queue with no chapter to play: its book or index is gone. */
    public boolean hasError() {
        return !isValid();
    }

    public ChapterEntry currentChapter() {
        // There is no bounds check, so on an invalid queue this throws; callers check isValid
        // first.
        return book.getChapters().get(index);
    }

    public int nextIndex() {
        // This may be one past the last chapter; callers compare it with the chapter count.
        return index + 1;
    }

    /** Gives the listener the files of the chapter and of the next one (to fetch it ahead). */
    public void load(final PlaybackQueueListener listener) {
        List<ChapterEntry> chapters = book.getChapters();
        List<String> ids = new ArrayList<>();
        ids.add(chapters.get(index).id);
        // The last chapter has no next: with 10 chapters and index 9, only chapter 9's id is
        // requested.
        if (nextIndex() < chapters.size()) {
            ids.add(chapters.get(nextIndex()).id);
        }
        book.loadChapters(ids, false, new ResultCallback<CloudChapterBook.DownloadState>() {
            @Override
            public void run(CloudChapterBook.DownloadState state) {
                listener.onDownloadState(state);
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackQueue)) {
            return false;
        }
        PlaybackQueue that = (PlaybackQueue) o;
        // Books are compared by uuid, so two objects for the same book match; a null book matches
        // only a null book.
        return index == that.index && (book == null ? that.book == null
                : that.book != null && book.getUuid().equals(that.book.getUuid()));
    }

    @Override
    public int hashCode() {
        // Using the index alone keeps this consistent with equals, since equal queues always share
        // an index.
        return index;
    }

    public interface PlaybackQueueListener {
        void onDownloadState(CloudChapterBook.DownloadState state);

        void onQueueEnd(PlaybackQueue queue);
    }

    public static class PlaybackQueueBuilder {
        private CloudChapterBook book;
        private int index;

        public PlaybackQueueBuilder() {
        }

        public PlaybackQueueBuilder(PlaybackQueue queue) {
            // Copies only book and index; startTime is not carried into the built queue.
            this.book = queue.book;
            this.index = queue.index;
        }

        public PlaybackQueueBuilder book(CloudChapterBook book) {
            this.book = book;
            return this;
        }

        public PlaybackQueueBuilder setBook(CloudChapterBook book) {
            return book(book);
        }

        public PlaybackQueueBuilder index(int index) {
            this.index = index;
            return this;
        }

        public PlaybackQueueBuilder setIndex(int index) {
            return index(index);
        }

        public PlaybackQueue build() {
            return new PlaybackQueue(book, index);
        }
    }
}
