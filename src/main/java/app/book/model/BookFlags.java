/*
 * Holds a book's name, url, revision, md5 and an int bit set, and turns them into and back from a
 * JSON string whose keys come from Strings.decode. The JSON constructor and toString are the two
 * ends of that round trip. applyFlags rewrites only the 0x200, 0x400 and 0x800 bits from a boolean
 * and an AutoPayEvent.
 */
package app.book.model;

import android.text.TextUtils;

import org.json.JSONObject;

import app.reader.common.event.AutoPayEvent;
import app.cache.store.Book;
import app.reader.core.util.Strings;

public class BookFlags {
    public String name;
    public String url;
    public String revision;
    public String md5;
    public int flags;

    public BookFlags() {
        this.name = "";
        this.url = "";
        this.revision = "";
        this.md5 = "";
        this.flags = 0x10;
    }

    public BookFlags(String name, String url, String revision, String md5) {
        this.name = name;
        this.url = url;
        this.revision = revision;
        this.md5 = md5;
        this.flags = 0x10;
    }

    public BookFlags(BookFlags source) {
        this.name = source.name;
        this.url = source.url;
        this.revision = source.revision;
        this.md5 = source.md5;
        this.flags = source.flags;
    }

    /**
     * Values go into locals first and reach the fields only at the end, so a parse failure keeps
     * whatever was read before it and the defaults for the rest.
     */
    public BookFlags(String rawJson) {
        String name = "";
        String url = "";
        String revision = "";
        String md5 = "";
        int flags = 0x400;

        if (!TextUtils.isEmpty(rawJson)) {
            try {
                JSONObject json = new JSONObject(rawJson);
                name = json.optString(Strings.decode(""));
                url = json.optString(Strings.decode(""));
                revision = json.optString(Strings.decode(""));
                md5 = json.optString(Strings.decode(""));
                flags = json.optInt(Strings.decode(""), 0x400);
                // When a nested object is present, the url is replaced by a decoded prefix, that
                // object's ItemResult hash, a decoded separator and the nested JSON text.
                json = json.optJSONObject(Strings.decode(""));
                if (json != null) {
                    Book book = new Book(json);
                    ItemResult record = new ItemResult(book);
                    StringBuilder u = new StringBuilder(Strings.decode("")).append(record.getHash()).append(Strings.decode("")).append(json.toString());
                    url = u.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.name = name;
        this.url = url;
        this.revision = revision;
        this.md5 = md5;
        this.flags = flags;
    }

    public boolean isNameEmpty() {
        return TextUtils.isEmpty(this.name);
    }

    public boolean hasFlag(int i) {
        // True only if all bits of i are set: with flags 0x600, hasFlag(0x600) is true and
        // hasFlag(0xa00) is false, while hasAnyFlag(0xa00) is true.
        return (this.flags & i) == i;
    }

    public boolean hasAnyFlag(int i) {
        return !((i & this.flags) == 0);
    }

    public void clearFlags(int i) {
        // i ^ -1 equals ~i, so only the bits in i are cleared.
        this.flags &= (i ^ -1);
    }

    public void addFlags(int i) {
        this.flags |= i;
    }

    public void applyFlags(boolean condition1, AutoPayEvent autoPayEvent) {
        // Clearing 0xe00 first drops any earlier 0x200, 0x400 or 0x800 bit: flags 0x410 with
        // condition true and an event set to false become 0x10, then 0xa10.
        clearFlags(0xe00);
        addFlags(computeFlags(condition1, autoPayEvent));
    }

    private static final int computeFlags(boolean condition, AutoPayEvent event) {
        int total = 0;

        if(condition)
            total |= 0x200;

        // An unset event adds neither 0x400 nor 0x800; a set event whose value is not
        // Boolean.TRUE, null included, adds 0x800.
        if(event.isSet())
            total |= Boolean.TRUE.equals(event.get())? 0x400: 0x800;

        return total;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put(Strings.decode(""), this.url);
            json.put(Strings.decode(""), this.revision);
            json.put(Strings.decode(""), this.md5);
            json.put(Strings.decode(""), this.name);
            json.put(Strings.decode(""), this.flags);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
