package app.reader.ui.widget;

import android.text.TextUtils;

import app.book.model.BookItem;

public class CoverRequest {
    private final String path;
    private final String fallbackPath;

    public CoverRequest(String coverPath, String onlineCoverUrl) {
        this.path = coverPath;
        this.fallbackPath = onlineCoverUrl;
    }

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
