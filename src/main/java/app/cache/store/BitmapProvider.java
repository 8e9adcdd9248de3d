package app.cache.store;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.privacy.reader.common.async.work.Item;

/**
 * A batch for the download queue of a folder's store under a name: urls to fetch into the folder,
 * or paths of local files, and the file entries that they make.
 */
public class BitmapProvider extends Item {
    private final String folder;
    private final String fileName;
    private final List<String> entries;
    private final boolean isUrl;

    public BitmapProvider(String folder, String fileName, List entries, boolean isUrl, int retryLimit) {
        super(retryLimit);
        this.folder = folder;
        this.fileName = fileName;
        // A copy, so later changes to the caller's list do not alter the batch. A null list
        // throws.
        this.entries = new ArrayList<String>(entries);
        this.isUrl = isUrl;
    }

    public String getFolder() {
        return folder;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getEntries() {
        return entries;
    }

    public boolean isUrl() {
        return isUrl;
    }

    /** A url's file is the last part of its path in the folder; a local path is its own file. */
    static String targetName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public List<Book> getFiles() {
        List<Book> files = new ArrayList<>();
        for (String entry : entries) {
            File file = isUrl ? new File(folder, targetName(entry)) : new File(entry);
            String name = file.getName();
            // The split is at the last dot: "a.b.epub" gives name "a.b" and extension "epub", and
            // "notes" gives extension "".
            int dot = name.lastIndexOf('.');
            try {
                // version and synced are not set, so the Book reads them as 0 and false. An entry
                // whose JSON fails to build is left out.
                files.add(new Book(new JSONObject()
                        .put("id", file.getAbsolutePath())
                        .put("folder", new File(folder).getAbsolutePath())
                        .put("name", dot < 0 ? name : name.substring(0, dot))
                        .put("extension", dot < 0 ? "" : name.substring(dot + 1))
                        .put("owned", !isUrl)));
            } catch (JSONException ignored) {
            }
        }
        return files;
    }
}
