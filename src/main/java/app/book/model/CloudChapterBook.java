package app.book.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import app.api.book.AudioDetail;
import app.main.core.net.http.Options;
import app.pdf.core.callback.ResultCallback;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.client.reader.domain.book.ReadingRecord;
import app.reader.core.util.Strings;
import pelnofen.session.PelnofenSession;

/**
 * An audio book of the store on the shelf: a serial whose chapters are audio files. A chapter's file lies in
 * the book's folder under the chapter's id; its url is the store's, or the partner's (asked through the partner
 * audio session for the book's and chapter's outer ids) where the store gives none.
 */
public class CloudChapterBook extends AbstractBookState {
    private long finishTime;
    private ReadingRecord record = new ReadingRecord();
    private String[] chapterOuterIds = new String[0];
    private long[] chapterDurations = new long[0];
    private long[] chapterTimes = new long[0];

    protected CloudChapterBook(CacheStore cacheStore, long id, BookContainerType bookContainer,
            BookSerialType bookSerial, BookContext bookContext, boolean successiveMode, boolean logBook) {
        super(cacheStore, id, bookContainer, bookSerial, bookContext, successiveMode, logBook);
    }

    protected CloudChapterBook(CacheStore cacheStore, Cursor cursor) {
        super(cacheStore, cursor);
    }

    /** The chapter's file: where it is (or will be) downloaded, and the chapter it holds. */
    public static class ChapterInfo {
        public final ChapterEntry info;
        public String path;
        boolean playing;

        public ChapterInfo(ChapterEntry info, String path) {
            this.info = info;
            this.path = path;
        }

        public String getFilePath() {
            return path;
        }

        /** Whether the whole file is there (its size, where known, reached). */
        public boolean isDownloaded() {
            File file = new File(path);
            // A size of 0 or less counts as unknown, so any non-empty file passes; a known size
            // must match exactly.
            return file.isFile() && file.length() > 0 && (info.size <= 0 || file.length() == info.size);
        }

        /** Marks the chapter as the one playing. */
        public void markPlaying() {
            playing = true;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    /** A chapter file as the player names it. */
    public static class ChapterFile extends ChapterInfo {
        public ChapterFile(ChapterEntry info, String path) {
            super(info, path);
        }
    }

    /**
     * The files of the chapters asked for, by chapter id; the status is 0 when each has a file or a url, else
     * the code of the first that failed (then only downloaded files play).
     */
    public static class DownloadState {
        public int status;
        public final Map<String, ChapterFile> files = new LinkedHashMap<>();
    }

    /** An audio book keeps its chapters' partner ids, lengths and update times beside their ids. */
    @Override
    protected String[] getChapterOuterIds() {
        return chapterOuterIds;
    }

    @Override
    protected void setChapterOuterIds(String[] outerIds) {
        chapterOuterIds = outerIds;
        addFlags(2048);
    }

    @Override
    protected long[] getChapterDurations() {
        return chapterDurations;
    }

    @Override
    protected void setChapterDurations(long[] durations) {
        chapterDurations = durations;
        addFlags(2048);
    }

    @Override
    protected long[] getChapterTimes() {
        return chapterTimes;
    }

    @Override
    protected void setChapterTimes(long[] times) {
        chapterTimes = times;
        addFlags(2048);
    }

    @Override
    public BookType getBookFormat() {
        return BookType.ABK;
    }

    /** An audio book has no pages to lay out. */
    @Override
    public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
        return null;
    }

    @Override
    public app.pdf.layout.page.BookContext createCacheInfo() {
        return null;
    }

    public String getUuid() {
        return getBookUuid();
    }

    /** The book's key: its store id. */
    public String getBookKey() {
        return getBookUuid();
    }

    public String getCoverUrl() {
        return getCoverUri();
    }

    /** The book's chapters, in order; a chapter's url is the one the store's detail gives (where it is known). */
    public List<ChapterEntry> getChapters() {
        String[] ids;
        String[] outerIds;
        long[] durations;
        long[] times;
        try {
            // The four arrays are read under the store's lock so they describe the same state of
            // the record.
            getStore().lock(getId());
            ids = getChapterCloudIds();
            outerIds = getChapterOuterIds();
            durations = getChapterDurations();
            times = getChapterTimes();
        } finally {
            getStore().unlock(getId());
        }
        // A null detail leaves every chapter's url empty.
        AudioDetail detail = getBookDetail();
        List<ChapterEntry> chapters = new ArrayList<>();
        // The cloud ids alternate id and title, so chapter i/2 uses ids[i] and ids[i + 1]. With
        // six entries, i = 4 gives chapter 2, and a trailing unpaired entry is dropped.
        for (int i = 0; i + 1 < ids.length; i += 2) {
            ChapterEntry chapter = new ChapterEntry();
            chapter.id = ids[i];
            chapter.chapterId = ids[i];
            chapter.title = ids[i + 1];
            int index = i / 2;
            // A missing or short parallel array gives "" or 0 for that chapter instead of failing.
            chapter.outerId = outerIds != null && index < outerIds.length && outerIds[index] != null ? outerIds[index] : "";
            chapter.duration = durations != null && index < durations.length ? durations[index] : 0;
            chapter.endTime = times != null && index < times.length ? times[index] : 0;
            app.reader.core.store.api.ChapterInfo info = detail == null ? null : detail.findChapter(ids[i]);
            if (info != null) {
                chapter.url = info.getUrl();
            }
            chapters.add(chapter);
        }
        return chapters;
    }

    /** Whether the book has chapters to download. */
    public boolean isDownloadable() {
        return !getChapters().isEmpty();
    }

    /** Forgets the saved progress once the player has taken it up. */
    public void resetProgress() {
        setProgress(null);
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public ReadingRecord getRecord() {
        return record;
    }

    public void setRecord(ReadingRecord record) {
        this.record = record;
    }

    /** The folder of the chapters' files. */
    public File getChapterFolder() {
        File file = getBookFile();
        // A book without a file of its own keeps its chapters under the temp folder, in a
        // subfolder named by the book's uuid.
        return file != null ? file : new File(getStore().getTempDir(), getBookUuid());
    }

    final ChapterFile fileOf(ChapterEntry chapter) {
        // Each file is named by the chapter id, so ids must be unique within the book.
        return new ChapterFile(chapter, new File(getChapterFolder(), chapter.id).getPath());
    }

    @Override
    public void loadChapters(List<String> list) {
        loadChapters(list, false, null);
    }

    @Override
    public void loadChapters(List list, ResultCallback resultCallback) {
        loadChapters(list, false, resultCallback);
    }

    /**
     * Gives the callback the {@link DownloadState} of the chapters with the ids: a downloaded chapter as it is,
     * one with the store's url with it, the others with the partner's urls.
     */
    @Override
    public void loadChapters(List list, boolean force, final ResultCallback resultCallback) {
        final DownloadState state = new DownloadState();
        final Map<String, ChapterFile> asked = new LinkedHashMap<>();
        for (ChapterEntry chapter : getChapters()) {
            // Ids in the list with no matching chapter are ignored.
            if (!list.contains(chapter.id)) {
                continue;
            }
            ChapterFile file = fileOf(chapter);
            state.files.put(chapter.id, file);
            // A chapter with a store url needs no request. A downloaded file is kept as it is
            // unless force is set.
            if (!TextUtils.isEmpty(chapter.url) || !force && file.isDownloaded()) {
                continue;
            }
            // Keyed by outer id, so chapters that share one (or all share "") keep only the last
            // file. The url then reaches only that file's entry.
            asked.put(chapter.outerId, file);
        }
        // With nothing to ask, or no outer id for the book, the callback runs at once. Status is
        // -1 if any chapter that still needed a url has no downloaded file.
        if (asked.isEmpty() || TextUtils.isEmpty(getFictionInfo().outerId)) {
            for (ChapterFile file : asked.values()) {
                if (!file.isDownloaded()) {
                    state.status = -1;
                }
            }
            if (resultCallback != null) {
                resultCallback.run(state);
            }
            return;
        }
        PelnofenSession.requestProgramUrls(getFictionInfo().outerId, new ArrayList<>(asked.keySet()),
                new ResultCallback<Map<String, PageRequest>>() {
                    @Override
                    public void run(Map<String, PageRequest> results) {
                        // Each file in asked is the same object held in state.files, so setting
                        // its url here also updates the state passed to the callback.
                        for (Map.Entry<String, ChapterFile> entry : asked.entrySet()) {
                            PageRequest result = results.get(entry.getKey());
                            // A status code of 0 marks success. Only the first failure's code is
                            // kept, and a missing result counts as -1.
                            if (result != null && result.headers.statusCode == 0) {
                                entry.getValue().info.url = result.url;
                            } else if (state.status == 0) {
                                state.status = result == null ? -1 : result.headers.statusCode;
                            }
                        }
                        if (resultCallback != null) {
                            resultCallback.run(state);
                        }
                    }
                });
    }

    /** The chapters' audio files are fetched by the player's download manager, not as pages. */
    @Override
    protected Future requestPage(String str, long j2, String str2, Map map, ResultCallback resultCallback,
            Options.ProgressCallback progressCallback) {
        return null;
    }

    @Override
    protected void onLoadBook() {
    }

    @Override
    public List<String> getChapterList(String chapterId) {
        // The argument is ignored; every chapter id is returned, in order.
        List<String> ids = new LinkedList<>();
        for (ChapterEntry chapter : getChapters()) {
            ids.add(chapter.id);
        }
        return ids;
    }

    @Override
    public String getBookUuidKey(String chapterId) {
        return Strings.decode("") + chapterId;
    }

    @Override
    public boolean isChapterFree(String chapterId) {
        AudioDetail detail = getBookDetail();
        app.reader.core.store.api.ChapterInfo chapter = detail == null ? null : detail.findChapter(chapterId);
        return chapter != null && chapter.isFree();
    }

    @Override
    public boolean isChapterDownloaded(String chapterId) {
        for (ChapterEntry chapter : getChapters()) {
            if (chapter.id.equals(chapterId)) {
                return fileOf(chapter).isDownloaded();
            }
        }
        // An id that matches no chapter counts as not downloaded.
        return false;
    }

    /** Hears the store's detail of the book read again. */
    public interface DetailCallback {
        void onDetailFail(CloudChapterBook book);

        void onDetailLoaded(CloudChapterBook book);
    }

    /** Hears whether the book can be played: it has its chapters. */
    public interface SessionCallback {
        void onFailed();

        void onSucceeded();
    }

    private String urlSource = "";
    private String urlTrack = "";

    /** The two values that the page's link carried (where the book was found), kept for the book's reports. */
    public void setUrlParams(String source, String track) {
        // Nulls become "" so the reports never carry null.
        urlSource = source == null ? "" : source;
        urlTrack = track == null ? "" : track;
    }

    /** The book's record has not been synced with the cloud yet. */
    public boolean isUnsynced() {
        return !isSynced();
    }

    /** The user bought the whole book (the cloud lists it as bought entire). */
    public boolean isEntirePaid() {
        app.cloud.books.PageRef ref = app.cloud.books.BookRegistry.getInstance().findBook(getBookUuid());
        return ref != null && ref.isEntirePaid();
    }

    /** Whether the chapter at the index may be played: free, or bought (the whole book or the chapter). */
    public app.reader.common.event.AutoPayEvent<Boolean> chapterPurchaseState(int index) {
        app.reader.common.event.AutoPayEvent<Boolean> state = new app.reader.common.event.AutoPayEvent<>();
        List<ChapterEntry> chapters = getChapters();
        // An index out of range returns the event without setting a value.
        if (index < 0 || index >= chapters.size()) {
            return state;
        }
        ChapterEntry chapter = chapters.get(index);
        // Whole-book purchase or a free chapter is enough; the cloud's list of paid chapters can
        // also grant it.
        boolean bought = isEntirePaid() || isChapterFree(chapter.id);
        app.cloud.books.PageRef ref = app.cloud.books.BookRegistry.getInstance().findBook(getBookUuid());
        // With no cloud entry or no paid list, no single chapter counts as bought.
        for (String id : ref == null || ref.getPaidChaptersId() == null ? new String[0] : ref.getPaidChaptersId()) {
            bought |= chapter.id.equals(id);
        }
        state.set(bought);
        return state;
    }

    /** The book's serial detail as JSON (what the store said of it). */
    public String getDetailJson() {
        return getSerialInfo().toString();
    }

    /** Reads the store's detail of the book again; the callback hears it on the main thread. */
    public void refreshDetail(boolean force, final DetailCallback callback, Object unused) {
        // The force and unused arguments are not passed on.
        new app.main.reader.domain.store.FictionService().fetchFictionDetail(getBookUuid(), false, true,
                new app.main.reader.domain.store.FictionService.BookDetailListener() {
                    @Override
                    public void onFetchBookDetailError(String message) {
                        callback.onDetailFail(CloudChapterBook.this);
                    }

                    @Override
                    public void onFetchBookDetailOk(app.api.book.BookDetailResponse response) {
                        updateBookDetail((AudioDetail) response);
                        callback.onDetailLoaded(CloudChapterBook.this);
                    }
                });
    }

    /** Readies the book for playing: it plays when it has its chapters. */
    public void openSession(SessionCallback callback, android.content.Context context) {
        // Nothing is set up here; only whether chapters exist decides the outcome.
        if (getChapters().isEmpty()) {
            callback.onFailed();
        } else {
            callback.onSucceeded();
        }
    }

    /** Plays the book from its own record, where its reading left off. */
    public void openLocalBook() {
        app.audio.playback.MediaPlaybackController.getInstance().playBook(this);
    }

    /** Syncs the reading position; the callback hears whether it moved (the device's own position stands). */
    public void onChange(ResultCallback<Boolean> callback) {
        // Always reports false, so the player keeps the device's position.
        callback.run(Boolean.FALSE);
    }

    /** Puts the book on the shelf; the callback hears the shelf's book. */
    public void addToBookshelf(BookOpener.BookCallback callback) {
        callback.onLoaded(PageRange.getInstance().addBook(this));
    }

    /** A book that was opened only to play, left off the shelf: its record goes. */
    public void cancelPending() {
        // Books already on the shelf are never removed here.
        if (isPending()) {
            PageRange.getInstance().removeBook(this);
        }
    }
}
