/*
 * Describes a cover image for Glide as a preferred path with a fallback, and registers with Glide
 * how to open it. The static block registers the loader factory when the class is first
 * initialized, so Glide can resolve a CoverRequest before the first one is built. Each fetch opens
 * the preferred path as a file when one exists there. Otherwise it looks a book up by that string
 * and streams the book's cover URI through the content resolver.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.duokan.reader.DkApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.book.model.BookItem;

public class CoverRequest {
    static {
        // Glide loads a request's cover: the file at its path, else the cover of the shelf's book of that id.
        Glide.get(DkApp.get()).register(CoverRequest.class, InputStream.class, new ModelLoaderFactory<CoverRequest, InputStream>() {
            @Override
            public ModelLoader<CoverRequest, InputStream> build(Context context, GenericLoaderFactory factories) {
                // The model is the request itself. Width and height are not used; only the stream
                // is produced.
                return (request, width, height) -> new DataFetcher<InputStream>() {
                    // Kept so cleanup can close whichever stream loadData opened.
                    private InputStream stream;

                    @Override
                    public InputStream loadData(Priority priority) throws Exception {
                        // An empty path makes getPreferredPath return the fallback, so the
                        // fallback is also tried as a file.
                        String path = request.getPreferredPath();
                        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                            stream = new FileInputStream(path);
                            return stream;
                        }
                        BookItem book = app.book.model.PageRange.getInstance().findBook(path);
                        if (book == null || TextUtils.isEmpty(book.getCoverUri())) {
                            // A missing book or cover URI raises FileNotFoundException, which
                            // Glide treats as a failed load.
                            throw new java.io.FileNotFoundException(path);
                        }
                        stream = DkApp.get().getContentResolver().openInputStream(Uri.parse(book.getCoverUri()));
                        return stream;
                    }

                    @Override
                    public void cleanup() {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (java.io.IOException ignored) {
                        }
                    }

                    @Override
                    public String getId() {
                        // Glide's cache key joins both paths: preferred "a" and fallback "b" give
                        // "ab", and a null fallback adds the text "null".
                        return request.getPreferredPath() + request.getFallbackPath();
                    }

                    @Override
                    public void cancel() {
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    private final String path;
    private final String fallbackPath;

    public CoverRequest(String coverPath, String onlineCoverUrl) {
        this.path = coverPath;
        this.fallbackPath = onlineCoverUrl;
    }

    /**
     * Uses the book's UUID as the path. With a null book the path is empty, so getPreferredPath
     * falls back to onlineCoverPath.
     */
    public CoverRequest(BookItem book, String onlineCoverPath) {
        this.path =  (book == null ? "" : book.getBookUuid());
        this.fallbackPath = onlineCoverPath;
    }

    public String getPreferredPath() {
        return TextUtils.isEmpty(path) ? fallbackPath : path;
    }

    public String getFallbackPath() {
        return fallbackPath;
    }
}
