/*
 * Locates a note in a book by book, chapter and page ids plus an optional quoted text, and builds
 * such anchors from JSON objects. fromJsonArray walks a list of candidate entries and returns the
 * first one that passes isValid, trying quoted candidates before the quote-less one. fromJson
 * reads a flat object, and equality ignores the quote.
 */
package app.book.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.util.Strings;

public class NoteAnchor {
    public final String bookId;
    public final String chapterId;
    public final String quote;
    public final String pageId;

    public NoteAnchor(String bookId, String chapterId, String quote, String pageId) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.quote = quote;
        this.pageId = pageId;
    }

    /**
     * Returns null for a null range, a missing list, any parse failure, or when no candidate is
     * valid. A missing list leaves jsonArray null, and the call on it throws into the outer catch.
     */
    public static NoteAnchor fromJsonArray(JSONObject range) {
        if (range == null) {
            return null;
        }
        JSONArray jsonArray = range.optJSONArray(Strings.decode(""));
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject textAnchor = jsonArray.getJSONObject(i);
                JSONObject backup = textAnchor.optJSONObject(Strings.decode(""));
                // Entries without the nested object are skipped; the search does not end there.
                if (backup == null) {
                    continue;
                }
                String bookId = backup.optString(Strings.decode(""));
                String chapterId = backup.optString(Strings.decode(""));
                String quoteArr = backup.optString(Strings.decode(""));
                // Each element of the quote array yields a candidate with that quote. A parse
                // error here only abandons the quoted candidates and falls through to the
                // quote-less one below.
                if (!TextUtils.isEmpty(quoteArr)) {
                    try {
                        JSONArray quoteJsonArray = new JSONArray(quoteArr);
                        if (quoteJsonArray.length() > 0) {
                            for (int j = 0; j < quoteJsonArray.length(); j++) {
                                JSONObject jsonObject = quoteJsonArray.getJSONObject(j);
                                String quote = jsonObject.optString(Strings.decode(""));
                                NoteAnchor anchor = new NoteAnchor(bookId, chapterId, quote, textAnchor.optString(Strings.decode("")));
                                if (anchor.isValid()) {
                                    return anchor;
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                }
                // Without a quote, isValid needs a non-empty chapterId. For example, bookId "b"
                // and pageId "p" with an empty chapterId fail, and the loop moves on to the next
                // entry.
                NoteAnchor anchor = new NoteAnchor(bookId, chapterId, "", textAnchor.optString(Strings.decode("")));
                if (anchor.isValid()) {
                    return anchor;
                }
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    public static NoteAnchor fromJson(JSONObject object) {
        // object must not be null. Null is returned when the checked field is empty, and the quote
        // is always empty, so a result is valid only if its chapter field is set.
        if (!TextUtils.isEmpty(object.optString(Strings.decode("")))) {
            return new NoteAnchor(
                    object.optString(Strings.decode("")),
                    object.optString(Strings.decode("")),
                    "",
                    object.optString(Strings.decode(""))
            );
        } else {
            return null;
        }
    }

    public boolean isValid() {
        // book id and page id must be set
        if (TextUtils.isEmpty(bookId) || TextUtils.isEmpty(pageId)) {
            return false;
        }
        // chapter id or quote is set
        return !TextUtils.isEmpty(chapterId) || !TextUtils.isEmpty(quote);
    }

    public boolean hasQuote() {
        return !TextUtils.isEmpty(quote);
    }

    /**
     * Compares book, chapter and page ids only, so anchors that differ just in quote are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof NoteAnchor) {
            NoteAnchor other = (NoteAnchor) o;
            return TextUtils.equals(bookId, other.bookId)
                    && TextUtils.equals(chapterId, other.chapterId)
                    && TextUtils.equals(pageId, other.pageId);
        }
        return false;
    }
}
