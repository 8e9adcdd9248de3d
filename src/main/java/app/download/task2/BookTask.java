package app.download.task2;

import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * A book in the download centre: its key (the book's id) and, for a book read aloud, the voice
 * recording that is fetched in its place.
 */
public class BookTask extends BaseTask {
    public String key = "";
    public Voice voice = null;

    /** A book's recording: where it is fetched from. */
    public static class Voice {
        private final String url;

        public Voice(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static BookTask fromJson(JSONObject obj) {
        try {
            // A non-book, or an object without a readable type, gives null so the caller can try
            // the next parser.
            if (DictType.valueOf(obj.getString(Strings.decode(""))) != DictType.BOOK) {
                return null;
            }
            return new BookTask(obj);
        } catch (Exception e) {
            return null;
        }
    }

    public BookTask() {
    }

    public BookTask(JSONObject obj) {
        super(obj);
        key = obj.optString(Strings.decode(""));
        // Without a recording url the voice stays null, and putOpt then leaves it out when
        // written.
        String url = obj.optString(Strings.decode(""), null);
        voice = url == null ? null : new Voice(url);
    }

    @Override
    public DictType getType() {
        return DictType.BOOK;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    protected void writeTo(JSONObject obj) {
        super.writeTo(obj);
        try {
            obj.put(Strings.decode(""), key);
            obj.putOpt(Strings.decode(""), voice == null ? null : voice.getUrl());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
