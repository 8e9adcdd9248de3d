/*
 * Chooses and loads book cover images and badge drawables for the reader UI. A single
 * BookCoverManager holds the application context, answers icon and badge lookups, and hands out
 * CoverLoader instances. A CoverLoader is set up with its setters and setBook, then bound to an
 * ImageTarget by loadInto. loadInto walks the CoverTypes.CoverStep values in their declared order,
 * trying an online URL, a local cover path or a cover rendered from the book file, each handed to
 * the target as a CoverRequest. The target's failure callback moves on to the next step, and its
 * success callback may cache the bitmap at the cover path on a background thread.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import app.reader.core.util.Strings;
import app.book.model.AbstractBookState;
import app.book.model.BookContext;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.BookType;
import app.reader.main.book.model.BookContentMode;
import app.reader.res.AppResources.DrawableIds;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.privacy.storage.io.FileUtils;

public class BookCoverManager {

    /**
     * Tag passed with every background task this class posts to ThreadPool.
     */
    private static final String CACHE_TAG = Strings.decode("");
    /**
     * Holds the sources for one cover and the step last tried. step is the cursor that
     * loadNextStep advances. setBook, loadInto and a changed online URL each reset it to NONE, so
     * the next load starts over.
     */
    public static class CoverLoader implements ImageTarget.LoadListener {

        public CoverLoader setPlaceholder(Drawable placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public CoverLoader setCoverPath(String coverPath) {
            this.coverPath = coverPath;
            return this;
        }

        public CoverLoader setBitmapProvider(BitmapProvider bitmapProvider) {
            this.bitmapProvider = bitmapProvider;
            return this;
        }

        /**
         * book must be non-null, since getAuthor is called on it before any check. hasCoverSource
         * reads titleSource, coverPath and onlineCoverUrl as they stand before this call, so a
         * path set earlier with setCoverPath lets a cloud-only book pass. The fields are then
         * replaced by the book's own values, or cleared when there is no source.
         */
        public CoverLoader setBook(BookItem book) {
            this.book = book;

            step = CoverTypes.CoverStep.NONE;
            
            author = this.book.getAuthor();

            if (hasCoverSource()) {
                // The book file path is used as the render source only when the book has a URI.
                titleSource = this.book.getBookUri() != null ? this.book.getBookPath() : null;
                coverPath = this.book.getCoverPath();
                onlineCoverUrl = this.book.getOnlineCoverUrl();
            } else {
                titleSource = null;
                coverPath = null;
                onlineCoverUrl = null;
            }

            return this;
        }

        @Override
        public void onImageLoaded(Bitmap bitmap) {
            if (step == CoverTypes.CoverStep.COVER) {
                return; // have already loaded cover, do not need to load again;
            }

            if (TextUtils.isEmpty(coverPath)) {
                return;
            }

            if (step == CoverTypes.CoverStep.BOOK && !TextUtils.isEmpty(onlineCoverUrl)) {
                return;
            }

            File file = new File(Uri.parse(coverPath).getPath());
            // An existing file is never overwritten, and a null bitmap is ignored.
            if (!file.exists() && bitmap != null) {
                postToExecutor(new Runnable() {
                    @Override
                    public void run() {
                        saveBitmapToFile(file, bitmap, null);
                    }
                });
            }
        }

        /**
         * A placeholder set earlier wins over the default cover resource. The listener must be set
         * before loadNextStep, because the first step may fail at once and onImageFailed is what
         * moves to the next step.
         */
        public void loadInto(ImageTarget imageTarget) {
            this.imageTarget = imageTarget;

            if (placeholder != null) {
                this.imageTarget.setDefaultDrawable(placeholder);
            } else {
                this.imageTarget.setDefaultResource(DrawableIds.general__book_cover_view__duokan_cover);
            }

            step = CoverTypes.CoverStep.NONE;
            imageTarget.setLoadListener(this);
            loadNextStep();
        }

        /**
         * Only a different URL resets the step, so passing the same value again keeps the loader's
         * progress; TextUtils.equals treats two nulls as equal.
         */
        public CoverLoader setOnlineCoverUrl(String url) {
            if (!TextUtils.equals(onlineCoverUrl, url)) {
                this.onlineCoverUrl = url;
                step = CoverTypes.CoverStep.NONE;
            }
            return this;
        }

        private void postToExecutor(Runnable runnable) {
            ThreadPool.execute(runnable, CACHE_TAG, 0L);
        }

        /**
         * Because && binds tighter than ||, the first test is true for a null book, or for a
         * cloud-only or downloading book that is not online. For example, a DOWNLOADING local book
         * with all three sources empty returns false, while one with a cover path returns true
         * unless it is TXT.
         */
        private boolean hasCoverSource() {

            // We cannot get cover for a book not downloaded,
            // unless a cover source is already known.
            if (book == null || (book.getBookContext() == BookContext.CLOUD_ONLY
                    || book.getBookContext() == BookContext.DOWNLOADING) && !book.isOnlineBook()) {
                if (TextUtils.isEmpty(titleSource) && TextUtils.isEmpty(coverPath)
                        && TextUtils.isEmpty(onlineCoverUrl) ) {
                    return false;
                }
            }

            // We cannot get cover for a txt file.
            if (book != null && book.getBookType() == BookType.TXT) {
                return false;
            }
            return true;
        }

        private BookItem book = null;
        private BitmapProvider bitmapProvider = null;

        private String titleSource = null;
        private String author = null;
        private String coverPath = null;
        private String onlineCoverUrl = null;

        private ImageTarget imageTarget = null;
        private CoverTypes.CoverStep step = CoverTypes.CoverStep.NONE;
        private Drawable placeholder = null;

        public CoverLoader() {
            fallbackTag = ReaderEnv.get().forHd() ? Strings.decode("") : Strings.decode("") ;
        }

        @Override
        public void onImageFailed(ImageTarget imageTarget) {
            loadNextStep();
        }

        /**
         * Starts at the ordinal after the current step and goes through the CoverStep values in
         * declaration order, so the order tried follows the enum, not the case order. A step whose
         * source is empty falls through to the next. A step that has a source records itself in
         * step and returns, leaving the target's callbacks to resume. Any other step value calls
         * loadUrl with an empty argument and stops, and running past the last value does nothing.
         */
        private void loadNextStep() {
            for (int step, last = this.step.ordinal(); (step = last + 1) < CoverTypes.CoverStep.values().length; last = step) {
                this.step = CoverTypes.CoverStep.values()[step];
                switch (this.step) {

                    case ONLINE_COVER:
                        if (!TextUtils.isEmpty(onlineCoverUrl) ) {
                            imageTarget.loadCover(new CoverRequest(book, onlineCoverUrl));
                            return;
                        }
                        break;

                    case COVER:
                        if (!TextUtils.isEmpty(coverPath)) {
                            imageTarget.loadCover(new CoverRequest(book, coverPath));
                            return;
                        }
                        break;

                    case BOOK:
                        // A cover is generated from the book only when no online URL exists.
                        if (!TextUtils.isEmpty(titleSource) && bitmapProvider != null
                                && TextUtils.isEmpty(onlineCoverUrl)) {
                            postToExecutor(
                                    new Runnable() {
                                        @Override
                                        public void run() {

                                            // Rendering runs on the executor thread. The author
                                            // falls back to an empty string so the provider never
                                            // gets null.
                                            Bitmap bitmap = bitmapProvider.createBitmap(titleSource,
                                                    Bitmap.Config.RGB_565,
                                                    author == null ? "" : author);

                                            if (bitmap != null) {
                                                // With no cover path there is nowhere to save, so
                                                // saveBitmapToFile reports failure and the next step
                                                // is tried.
                                                File file = TextUtils.isEmpty(coverPath) ? null : new File(Uri.parse(coverPath).getPath());
                                                saveBitmapToFile(file, bitmap, new CoverLoaderCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        try {
                                                            // Only switch the display while an activity is on top
                                                            if (DkApp.get().getTopActivity() != null) {
                                                                imageTarget.loadCover(new CoverRequest(book, coverPath));
                                                                // Resetting to NONE makes a later failure of this
                                                                // load restart from the first step.
                                                                CoverLoader.this.step = CoverTypes.CoverStep.NONE;
                                                            }
                                                        } catch (Exception e) {
                                                            loadNextStep();
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        loadNextStep();
                                                    }
                                                });
                                            } else {
                                                loadNextStep();
                                            }
                                        }
                                    }
                            );
                            return;
                        }
                        break;

                    default:
                        imageTarget.loadUrl("");
                        return;
                }
            }
        }

        /**
         * Writes the bitmap as PNG to file and reports the outcome through callback, always posted
         * to the UI thread; callback may be null when no outcome is needed. A null file counts as
         * a failure and nothing is written.
         */
        private void saveBitmapToFile(File file, Bitmap bitmap, CoverLoaderCallback callback) {
            if (file == null) {
                if (callback != null) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
                return;
            }

            ByteArrayOutputStream bos = null;
            InputStream bitmapStream = null;

            try {

                bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // The compressed bytes are wrapped as a stream because FileUtils.writeStream reads
                // from an InputStream.
                bitmapStream = new ByteArrayInputStream(bos.toByteArray());

                FileUtils.writeStream(bitmapStream, file);

            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
                return;
            } finally {

                try {
                    bos.close();
                    bitmapStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (callback != null) {
                UiThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });

            }
        }

        private final String fallbackTag;
    }


    private Context appContext;

    private static BookCoverManager instance;


    private BookCoverManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Double-checked locking creates the single instance on the first call. Only the first
     * caller's context is used, reduced to its application context so the static field holds no
     * Activity.
     */
    public static BookCoverManager getInstance(Context context) {
        if (BookCoverManager.instance == null) {
            synchronized (BookCoverManager.class) {
                if (BookCoverManager.instance == null) {
                    BookCoverManager.instance = new BookCoverManager(context.getApplicationContext());
                }
            }
        }
        return BookCoverManager.instance;
    }

    /**
     * bookType must be non-null. Any value that matches none of the three checks gets the txt
     * icon.
     */
    public int getFormatIconType(String bookType) {
        int iconResId;
        if (bookType.equals(Strings.decode(""))) {
            iconResId = DrawableIds.general__shared__pdf;

        } else if (bookType.equals(Strings.decode("")) ||
                bookType.equals(Strings.decode(""))) {
            iconResId = DrawableIds.general__shared__epub;

        } else if (bookType.equals(Strings.decode(""))) {
            iconResId = DrawableIds.general__shared__audio;

        } else {
            iconResId = DrawableIds.general__shared__txt;

        }
        return iconResId;
    }

    /**
     * Returns a type badge: comic books get the comic drawable, and online books whose id is an
     * audio book id get the sound drawable. All other books, and a null book, get null.
     */
    public Drawable getCoverDrawable(BookItem book) {
        Drawable result = null;
        if (book != null) {
            if (book.isComic()) {
                result = appContext.getResources().getDrawable(DrawableIds.general__book_cover_view__comic);
            } else if (book.isOnlineBook() && BookItem.isAudioBookId(book.getBookId())) {
                result = appContext.getResources().getDrawable(DrawableIds.general__book_cover_view__sound);
            }
        }
        return result;
    }

    public CoverLoader createCoverLoader() {
        return new CoverLoader();
    }


    /**
     * Returns a status badge, or null for a null book, for a time-limited book whose limit is
     * still valid, and for any other book. A time-limited book is cast to AbstractBookState, so it
     * must be one. Timing is checked before validity, so a timing book gets the timing badge even
     * when its limit is valid.
     */
    public Drawable getBookCoverDrawable(BookItem book) {
        Drawable drawable = null;
        if (book == null) {
            return drawable;
        }
        if (book.isCmReadBook()) {
            drawable = appContext.getResources()
                    .getDrawable(DrawableIds.general__book_cover_view__cmread);
        } else if (book.isTimeLimited()) {
            AbstractBookState state = (AbstractBookState) book;
            if (state.isTiming()) {
                drawable = appContext.getResources()
                        .getDrawable(DrawableIds.general__book_cover_view__timing);
            } else if (state.getLimit().isValid()) {
                //正常显示标志
            } else {
                drawable = appContext.getResources()
                        .getDrawable(DrawableIds.general__book_cover_view__timeout);
            }
        } else if (book.getSerialType() == BookSerialType.TRIAL
                && book.getBookContext() != BookContext.UPDATING
                || book.getSerialType() == BookSerialType.NORMAL
                && book.getContentMode() == BookContentMode.CONTENT) {
            // no badge for these books
        }
        return drawable;
    }

}
