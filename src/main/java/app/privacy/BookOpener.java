package app.privacy;

import android.content.Context;

import com.duokan.reader.ReaderEnv;

import java.io.File;

import app.reader.core.ui.reading.ReadingProgressController;
import app.reader.core.ui.reading.FixedPageController;
import app.reader.core.ui.reading.EpubRenderer;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.SbkRenderer;
import app.ebook.reader.domain.features.ReaderFeature;
import app.ebook.reader.domain.bookshelf.BookPackageType;
import app.book.model.BookItem;
import app.ebook.reader.domain.bookshelf.BookContentType;
import app.ebook.resources.R;
import app.ebook.core.host.ManagedContext;

public class BookOpener {
    private final ManagedContext managedContext;

    private BookOpener(ManagedContext context) {
        managedContext = context;
    }

    public static BookOpener create(ManagedContext context) {
        return new BookOpener(context);
    }

    public BookReaderView open(BookItem info, ReaderFeature readerFeatures, ErrorListener listener) {
        Context context = (Context) managedContext;
        if (!ReaderEnv.get().isExternalStorageMounted()) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__sd_card_unmounted));
            }
            return null;
        }
        if (info.getPackageType() != BookPackageType.EPUB_OPF &&
                info.getContentType() != BookContentType.SERIAL &&
                !info.isValid()) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__invaild_book));
            }
            return null;
        }
        File file = info.getBookFile();
        if (info.getPackageType() != BookPackageType.EPUB_OPF &&
                info.getContentType() != BookContentType.SERIAL &&
                file.length() == 0) {
            if (listener != null) {
                listener.onError(context.getString(R.string.empty_books));
            }
            return null;
        }
        BookReaderView controller = null;
        switch (info.getFormat()) {
            case EPUB:
                controller = new EpubRenderer(managedContext, info, readerFeatures);
                break;
            case TXT:
                controller = new ReadingProgressController(managedContext, info, readerFeatures);
                break;
            case PDF:
                controller = new FixedPageController(managedContext, info, readerFeatures);
                break;
            case SBK:
                controller = new SbkRenderer(managedContext, info, readerFeatures);
                break;
        }
        if (controller == null) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__unkown_book_format));
            }
            return null;
        }
        return controller;
    }

    interface ErrorListener {
        void onError(String message);
    }
}
