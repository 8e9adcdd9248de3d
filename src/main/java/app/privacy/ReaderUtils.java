package app.privacy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class ReaderUtils {
    private ReaderUtils() {
    }

    /** Deletes a file, or a folder with all it holds; whether nothing is left of it. */
    public static boolean deleteRecursively(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** The whole file as UTF-8 text. */
    public static String readFileToString(java.io.File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String getDeviceId() {
        return com.duokan.reader.ReaderEnv.get().getDeviceId();
    }

    /** Whether {@code json} is missing or holds no names. */
    public static boolean isEmptyJson(org.json.JSONObject json) {
        return json == null || json.length() == 0;
    }

    /** The channel that the app was distributed through: its manifest's "channel" meta-data. */
    public static String getAppChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : info.metaData.getString("channel", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether the text has the form of a signed-in user's id: digits only. */
    public static boolean matchesPattern(String userId) {
        return userId != null && !userId.isEmpty() && android.text.TextUtils.isDigitsOnly(userId);
    }

    /** Unpacks the zip file into the folder; false where it cannot be read. */
    public static boolean unzipFile(java.io.File zip, java.io.File folder) {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
            byte[] buffer = new byte[64 * 1024];
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                java.io.File target = new java.io.File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static boolean isMiui() {
        return com.duokan.reader.ReaderEnv.get().onMiui();
    }
}
