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
        // Null for a plain file or a folder that cannot be listed; either way only the file itself
        // is deleted.
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                // Children go first, since a folder must be empty before it can be deleted; a
                // child that stays keeps the folder and makes the result false.
                deleteRecursively(child);
            }
        }
        // Also true when the file was already missing.
        return file.delete() || !file.exists();
    }

    /** The whole file as UTF-8 text. */
    public static String readFileToString(java.io.File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The whole file as text in the charset. */
    public static String readFileToString(java.io.File file, String charset) throws java.io.IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), charset);
    }

    /** Copies the raw resource to the stream. */
    public static void copyRawResource(Context context, java.io.OutputStream out, int rawId) throws java.io.IOException {
        // Only the input is closed; the output stays open for the caller.
        try (java.io.InputStream in = context.getResources().openRawResource(rawId)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the resource, which stops the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Reads the index of an unpacked folder of store details ({@code index.json}: each entry's name
     * and its kind, 0 a book, 1 an audio book) into the map, in order; whether it held any entry.
     */
    public static boolean loadTypeMap(java.io.File folder, java.util.LinkedHashMap<String, Integer> types) {
        try {
            org.json.JSONObject index = new org.json.JSONObject(readFileToString(new java.io.File(folder, "index.json")));
            // Entries go in the order that keys() gives; a value that cannot be read as an int
            // ends with false, but the entries read so far stay in the map.
            for (java.util.Iterator<String> names = index.keys(); names.hasNext(); ) {
                String name = names.next();
                types.put(name, index.getInt(name));
            }
            // Entries that were in the map before the call also count.
            return !types.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands the book's store id on to the callback on the main thread (a book found by its id needs no
     * session); without an id, the fallback id, and without either, {@code onFail} runs.
     */
    public static void runOrOpenSession(String sourceId, String fallbackId, final app.pdf.core.callback.ResultCallback<String> callback, Runnable onFail) {
        // A null or empty sourceId gives way to the fallback.
        final String id = android.text.TextUtils.isEmpty(sourceId) ? fallbackId : sourceId;
        if (android.text.TextUtils.isEmpty(id)) {
            // Both outcomes are posted, so neither one runs inside this call.
            app.reader.common.util.UiThread.post(onFail);
            return;
        }
        app.reader.common.util.UiThread.post(new Runnable() {
            @Override
            public void run() {
                callback.run(id);
            }
        });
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
            // Missing meta-data or a missing channel entry gives an empty text.
            return info.metaData == null ? "" : info.metaData.getString("channel", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Whether the text has the form of a signed-in user's id: digits only. */
    public static boolean matchesPattern(String userId) {
        // Null and empty texts are not ids.
        return userId != null && !userId.isEmpty() && android.text.TextUtils.isDigitsOnly(userId);
    }

    /** Unpacks the zip file into the folder; false where it cannot be read. */
    public static boolean unzipFile(java.io.File zip, java.io.File folder) {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream(zip))) {
            byte[] buffer = new byte[64 * 1024];
            for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                java.io.File target = new java.io.File(folder, entry.getName());
                // Each entry must resolve inside the folder: with the folder /data/out, the name
                // ../x resolves to /data/x and ends the unpacking with false, and files already
                // written stay.
                String root = folder.getCanonicalPath();
                String path = target.getCanonicalPath();
                // The separator keeps a sibling such as /data/out2 from passing as inside
                // /data/out.
                if (!path.equals(root) && !path.startsWith(root + java.io.File.separator)) {
                    throw new java.io.IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // An entry's folders may have no entries of their own in the zip, so they are made
                // here.
                target.getParentFile().mkdirs();
                try (java.io.OutputStream out = new java.io.FileOutputStream(target)) {
                    // in.read stops at the end of the current entry, so each file gets only its
                    // own bytes.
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

    // ---- an object's public fields as JSON (by field name) and back ----

    /** The object's public fields as JSON: numbers, texts, flags, enums (by name), arrays and nested objects. */
    public static org.json.JSONObject toJsonObject(Object object) {
        org.json.JSONObject json = new org.json.JSONObject();
        if (object == null) {
            return json;
        }
        // getFields also lists inherited public fields; static ones are skipped.
        for (java.lang.reflect.Field field : object.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                json.put(field.getName(), toJsonValue(field.get(object)));
            } catch (Exception e) {
                // a field that cannot be read is left out
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return org.json.JSONObject.NULL;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof java.util.Date) {
            // A Date becomes its milliseconds, which fromJsonValue turns back into a Date.
            return ((java.util.Date) value).getTime();
        }
        if (value.getClass().isArray()) {
            org.json.JSONArray array = new org.json.JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                array.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
            }
            return array;
        }
        // Any other value is written as its own public fields.
        return toJsonObject(value);
    }

    public static String toJsonString(Object object) {
        return toJsonObject(object).toString();
    }

    /** Fills the object's public fields from the JSON (fields the JSON lacks keep their values); the object. */
    public static <T> T fromJson2(org.json.JSONObject json, T object, Class<T> type) {
        for (java.lang.reflect.Field field : type.getFields()) {
            // Final fields cannot be set and static ones belong to no object; a null JSON leaves
            // every field as it was.
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || java.lang.reflect.Modifier.isFinal(field.getModifiers())
                    || json == null || !json.has(field.getName())) {
                continue;
            }
            try {
                // A JSON null for a primitive field cannot be set, so the field keeps its value.
                field.set(object, fromJsonValue(json.get(field.getName()), field.getType()));
            } catch (Exception e) {
                // a value of another shape is left out
            }
        }
        return object;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJsonValue(Object value, Class<?> type) throws Exception {
        if (value == org.json.JSONObject.NULL) {
            return null;
        }
        if (type == long.class || type == Long.class) {
            // Numbers are narrowed to the field's type: 3.9 in an int field gives 3.
            return ((Number) value).longValue();
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class || type == String.class) {
            return value;
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, (String) value);
        }
        if (type == java.util.Date.class) {
            return new java.util.Date(((Number) value).longValue());
        }
        if (type.isArray()) {
            org.json.JSONArray array = (org.json.JSONArray) value;
            Object result = java.lang.reflect.Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                java.lang.reflect.Array.set(result, i, fromJsonValue(array.get(i), type.getComponentType()));
            }
            return result;
        }
        // A nested object is built with its no-argument constructor and filled the same way.
        return fromJson2((org.json.JSONObject) value, newInstance(type), (Class<Object>) type);
    }

    private static <T> T newInstance(Class<T> type) throws Exception {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        // This lets private constructors be used; a class without a no-argument constructor
        // throws, so the field is left out, or fromJsonString gives null.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** The object of the type that the JSON text describes, or null where it cannot be made. */
    public static <T> T fromJsonString(String text, Class<T> type) {
        try {
            return fromJson2(new org.json.JSONObject(text), newInstance(type), type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first id given out is 0x7001, which is 28673.
     */
    private static final java.util.concurrent.atomic.AtomicInteger lastId = new java.util.concurrent.atomic.AtomicInteger(0x7000);

    /** A number not given out before in this run (a request code, say). */
    public static int nextId() {
        // The counter is atomic, so two threads never get the same number.
        return lastId.incrementAndGet();
    }

    /** Whether some activity takes the intent. */
    public static boolean isIntentAvailable(Context context, android.content.Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that take CATEGORY_DEFAULT, which
        // startActivity needs.
        return !context.getPackageManager().queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
