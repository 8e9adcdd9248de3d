package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the support library's FileProvider (its aar is not on Maven Central): the content
 * address under which the app's provider (the authority) shares a file, by the file's path.
 */
public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        // Unlike the library, no configured paths are read and no file is refused.
        return new Uri.Builder().scheme("content").authority(authority)
                .path("root" + file.getAbsolutePath()).build();
    }
}
