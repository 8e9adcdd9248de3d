package app.privacy.storage.io;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers: reading a text file, writing a stream to a file, deleting files and folders and
 * listing the storage folders that hold books.
 */
public class FileUtils {

    /** A reader of {@code file} in {@code charset}, or null when it cannot be opened. */
    public static BufferedReader openReader(File file, String charset) {
        try {
            // An unknown charset name is an IOException too, so it also gives null.
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes a file or a folder with all it holds; returns whether nothing is left. */
    public static boolean deleteSafely(File file) {
        // A null or missing file counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles gives null for a folder that cannot be listed. Only the folder itself is then
        // tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // The children's results are not checked here. A folder that still holds anything
                // fails to delete below.
                deleteSafely(child);
            }
        }
        // A file that was gone without this delete still counts as deleted.
        return file.delete() || !file.exists();
    }

    /** Writes {@code input} into {@code file} (replacing it) and closes the input. */
    public static void writeStream(InputStream input, File file) throws IOException {
        // The absolute path gives a bare relative name a parent folder to create.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream output = new FileOutputStream(file)) {
            IoUtils.copyStream(input, output);
        } finally {
            // The input is closed even when the copy throws. The output is closed by the try.
            IoUtils.closeQuietly(input);
        }
    }

    /** The readable storage folders: the shared storage and the app's own external folders. */
    public static List<File> listStorageDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        File shared = Environment.getExternalStorageDirectory();
        if (shared != null && shared.canRead()) {
            dirs.add(shared);
        }
        for (File dir : context.getExternalFilesDirs(null)) {
            // Entries can be null while storage is unmounted. contains stops the shared folder
            // from being listed twice.
            if (dir != null && dir.canRead() && !dirs.contains(dir)) {
                dirs.add(dir);
            }
        }
        return dirs;
    }
}
