/*
 * Static file helpers for an Android app: unique temp files and directories, whole-tree deletion,
 * channel copying, and writes that go to a synced temp file beside the target before it is renamed
 * over it. Storage discovery gathers candidate directories from primary external storage,
 * app-specific directories and, before KitKat, a directory scan. It then drops any directory whose
 * block size and count match an earlier one. Every unique name comes from createUniqueName, which
 * feeds a prefix or process id and a random UUID into a format. Many helpers swallow failures and
 * return null or false, while writeBitmap, writeStream and createTempFile throw.
 */
package app.privacy.storage.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import app.reader.core.util.Strings;

public class PageObject {
    /**
     * Strips the text from the last dot on. For "a.tar.gz" the dot is at index 5, so "a.tar" is
     * returned. ".nomedia" has its dot at 0 and yields an empty base. A name with no dot is
     * returned whole.
     */
    public static String getBaseName(File file) {
        String name = fileName(file);
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            return name.substring(0, dot);
        }

        return name;
    }

    /**
     * Uses the current process id when prefix is null or empty, then formats prefix, the UUID's
     * two 64-bit halves and suffix. A clash is unlikely, but callers still loop until the name is
     * free.
     */
    private static String createUniqueName(String prefix, String suffix) {
        if (TextUtils.isEmpty(prefix)) {
            int pid = android.os.Process.myPid();
            prefix = pid + "";
        }
        UUID uuid = UUID.randomUUID();
        return String.format(Strings.decode(""),
                prefix,
                uuid.getMostSignificantBits(),
                uuid.getLeastSignificantBits(),
                suffix);
    }

    /**
     * Returns true when there is nothing to delete. Otherwise the target is renamed to a fresh
     * temp name in the same parent, so the original path no longer names it before the recursive
     * delete begins.
     */
    public static boolean deleteSafely(File file) {
        if (file == null) {
            return true;   /* not a file, so consider deleted */
        }
        if (!file.exists()) {
            return true;
        }

        /*
         * Move the file to a fresh temporary name next to it first,
         * then delete it under that name.
         */
        File renamed;
        if (file.isDirectory()) {
            renamed = createTempDir(file.getParentFile());
        } else {
            renamed = createTempFileIn(file.getParentFile());
        }

        // renamed is null when no temp entry could be made. When it exists but the rename failed,
        // the placeholder that reserved the name is removed so no stray entry remains.
        if (renamed == null || !file.renameTo(renamed)) {
            if (renamed != null) {
                renamed.delete();
            }
            return deleteRecursively(file);   /* rename failed, just delete in place */
        }

        return deleteRecursively(renamed);
    }

    /**
     * Returns null when the file is missing or cannot be opened, or when charset is not supported.
     * In the last case the already opened stream is closed first.
     */
    public static BufferedReader openReader(File file, String charset) {
        FileInputStream in = openInputStream(file);
        if (in == null) {
            return null;
        }

        try {
            return new BufferedReader(new InputStreamReader(in, charset));
        } catch (Throwable t) {
            IoUtils.closeQuietly((Closeable) in);
            return null;
        }
    }

    /**
     * Retries with a new random name until createNewFile reports that it made the file, so an
     * existing file is never reused. An IOException, for instance from a missing parent, is
     * rethrown wrapped in TempFileException.
     */
    public static File createTempFile(String prefix, String suffix, File parent) throws TempFileException {
        try {
            File file;
            do {
                String name = createUniqueName(prefix, suffix);
                file = new File(parent, name);
            } while (!file.createNewFile());

            return file;
        } catch (IOException e) {
            throw new TempFileException(e);
        }
    }

    /**
     * Breadth-first search from two starting paths: pop takes from the front while subdirectories
     * are appended at the back. A directory that is readable, writable and reports nonzero total
     * space is kept and not descended into. Any other directory is replaced by its subdirectories,
     * and one with none, or that cannot be listed, ends its branch.
     */
    private static Collection<File> getStorageRoots() {
        Collection<File> roots = new LinkedList<>();

        LinkedList<File> pending = new LinkedList<>();
        pending.add(new File(Strings.decode("")));
        pending.add(new File(Strings.decode("")));

        // Descend into subdirectories until usable (readable, writable, sized) directories are found
        while (!pending.isEmpty()) {
            File dir = pending.pop();
            if (dir.canWrite() && dir.canRead() && dir.getTotalSpace() > 0) {
                roots.add(dir);
                continue;
            }

            Collection<File> parents = listDirsMatching(dir);
            pending.addAll(parents);
        }

        return roots;
    }

    /**
     * Combines primary external storage, the mount root of each app-specific external directory
     * and, before KitKat, the scanned roots, then keeps one directory per volume.
     */
    public static Collection<File> listStorageDirs(Context ctx) {
        Collection<File> dirs = new LinkedList<>();
        dirs.add(Environment.getExternalStorageDirectory());
        dirs.addAll(getMountRoots(ctx));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            dirs.addAll(getStorageRoots());
        }

        return dedupeByBlockSize(dirs);
    }

    /**
     * The key joins blockSize and blockCount with a separator, and the LinkedHashMap keeps the
     * first directory seen for each key in input order. For example, two paths both reporting
     * 4096-byte blocks and 100000 blocks yield only the earlier one. A path StatFs cannot read is
     * dropped silently.
     */
    private static Collection<File> dedupeByBlockSize(Collection<File> dirs) {
        // Directories reporting the same block size and block count are treated as the same volume
        LinkedHashMap<String, File> archMap = new LinkedHashMap<>();
        for (File dir : dirs) {
            try {
                StatFs stat = new StatFs(dir.getAbsolutePath());

                long blockSize;
                long blockCount;
                // The long getters exist from API 18; older releases only have the int versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    blockSize = stat.getBlockSizeLong();
                    blockCount = stat.getBlockCountLong();
                } else {
                    blockSize = stat.getBlockSize();
                    blockCount = stat.getBlockCount();
                }

                String arch = blockSize + Strings.decode("") + blockCount;
                if (!archMap.containsKey(arch)) {
                    archMap.put(arch, dir);
                }
            } catch (Throwable ignored) {
            }
        }

        return archMap.values();
    }

    /**
     * Accepts only non-directory entries that pass every filter; with no filters, every
     * non-directory passes. listFiles returns null when parent is not a readable directory, and
     * that becomes an empty list. The list is fixed-size and backed by the array.
     */
    public static List<File> listFilesMatching(File parent, final FileFilter... filters) {
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return false;
                }
                for (FileFilter filter : filters) {
                    if (!filter.accept(file)) {
                        return false;
                    }
                }

                return true;
            }
        });

        if (files == null) {
            files = new File[0];
        }
        return Arrays.asList(files);
    }

    /**
     * Compresses into a temp file named after the target in the same parent, syncs it, then
     * renames it over outputFile, so the target is only replaced by a complete file. A false
     * return from compress becomes an IOException, and a failed rename throws
     * AtomicWriteException.
     */
    public static void writeBitmap(Bitmap bp,
                                   Bitmap.CompressFormat format,
                                   int quality,
                                   File outputFile) throws IOException {
        File actualFile = null;
        FileOutputStream out = null;
        try {
            actualFile = createTempFile(outputFile.getName(), Strings.decode(""), outputFile.getParentFile());
            out = new FileOutputStream(actualFile);
            if (!bp.compress(format, quality, out)) {
                throw new IOException();
            }
            out.flush();
            // Forces the written bytes to the device before the rename exposes them under the
            // target name.
            out.getFD().sync();

            if (!actualFile.renameTo(outputFile)) {
                throw new AtomicWriteException(String.format(Strings.decode(""),
                        outputFile.getAbsolutePath()));
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // swallow this exception
                }
            }
            // After a successful rename the temp path no longer exists, so this only removes a
            // temp file left by a failure at an earlier step.
            if (actualFile != null && actualFile.exists()) {
                actualFile.delete();
            }
        }
    }

    /**
     * Follows the same temp-file, sync and rename sequence as writeBitmap, copying in 1024-byte
     * chunks until read signals end of stream. The input stream is left open for the caller.
     */
    public static void writeStream(InputStream is, File outputFile) throws IOException {
        File actualFile = null;
        FileOutputStream out = null;
        try {
            actualFile = createTempFile(outputFile.getName(), Strings.decode(""), outputFile.getParentFile());
            out = new FileOutputStream(actualFile);
            byte buf[] = new byte[1024];
            int len;
            while ((len = is.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.getFD().sync();

            if (!actualFile.renameTo(outputFile)) {
                throw new AtomicWriteException(String.format(Strings.decode(""),
                        outputFile.getAbsolutePath()));
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // swallow this exception
                }
            }
            if (actualFile != null && actualFile.exists()) {
                actualFile.delete();
            }
        }
    }

    /**
     * Copies with FileChannel.transferFrom, looping because one call may move fewer bytes than
     * asked. Any exception, including a failure to open either file, returns false.
     */
    public static boolean copyFile(File src, File dest) {
        RandomAccessFile first = null;
        RandomAccessFile second = null;
        try {
            first = new RandomAccessFile(src, Strings.decode(""));
            second = new RandomAccessFile(dest, Strings.decode(""));
            FileChannel sChan = first.getChannel();
            FileChannel dChan = second.getChannel();
            long csize = sChan.size();
            long pos = 0;

            sChan.position(0);
            dChan.position(0);

            while (pos < csize) {
                long tPos = pos;
                pos += dChan.transferFrom(sChan, pos, csize - pos);

                // A call that moves no bytes ends the loop, for instance if the source shrank
                // during the copy, and the size check below then reports failure. Trace: with
                // csize 10, a first transfer of 6 gives pos 6 and a second of 4 gives pos 10, so
                // the loop exits.
                if (pos <= tPos) {
                    break;
                }
            }

            if (pos != csize) {
                return false;
            }

            // truncate cuts off old bytes when dest was longer: a 100-byte dest overwritten by a
            // 60-byte source keeps only 60. force(true) writes data and metadata to the device.
            dChan.truncate(csize);
            dChan.force(true);

            return true;
        } catch (Throwable ignored) {
        } finally {
            try {
                if (first != null) {
                    first.close();
                }
                if (second != null) {
                    second.close();
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * A null or missing file counts as deleted. Children go before the directory, which cannot be
     * removed while non-empty. A failed child does not stop the rest but makes the result false.
     * If the listing fails, false is returned and nothing is deleted.
     */
    public static boolean deleteRecursively(File file) {
        if (file == null) {
            return true;
        }
        if (!file.exists()) {
            return true;
        }

        boolean successful = true;
        if (file.isFile()) {
            return file.delete();
        }

        File[] files = file.listFiles();
        if (files == null) {
            return false;
        }
        for (File ent : files) {
            successful &= deleteRecursively(ent);
        }

        successful &= file.delete();
        return successful;
    }

    /**
     * With the empty prefix the name starts with the process id. Returns null when no directory
     * could be made.
     */
    public static File createTempDir(File parent) {
        return makeUniqueDir("", Strings.decode(""), parent);
    }

    /**
     * From KitKat the context returns one directory per shared storage volume, with null entries
     * for unavailable volumes. Those nulls, or a null result, are skipped.
     */
    private static List<File> getExternalFilesDirs(Context ctx) {
        List<File> dirs = new LinkedList<>();

        File[] files;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            files = ctx.getExternalFilesDirs(null);
        } else {
            files = new File[]{ctx.getExternalFilesDir(null)};
        }

        if (files == null) {
            return dirs;
        }

        for (File file : files) {
            if (file != null) {
                dirs.add(file);
            }
        }

        return dirs;
    }

    /**
     * Works like createTempDir but for a file; any failure, such as a missing parent, yields null
     * instead of an exception.
     */
    public static File createTempFileIn(File parent) {
        return createTempFileOrNull("", Strings.decode(""), parent);
    }

    private static Collection<File> getAppFileDirs(Context ctx) {
        Collection<File> dirs = new LinkedList<>();
        dirs.addAll(getExternalFilesDirs(ctx));
        return dirs;
    }

    /**
     * Loops only while mkdir fails because the name is already taken. If mkdir fails for another
     * reason, the name does not exist, so the loop stops and null is returned.
     */
    public static File makeUniqueDir(String prefix, String suffix, File parent) {
        File file;
        do {
            String name = createUniqueName(prefix, suffix);
            file = new File(parent, name);
        } while (!file.mkdir() && file.exists());

        if (!file.exists()) {
            return null;
        }

        return file;
    }

    /**
     * Returns null for a null or absent file and for any open failure, such as a directory or a
     * permission error.
     */
    public static FileInputStream openInputStream(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            return new FileInputStream(file);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * For each app-specific directory, climbs to the highest readable ancestor whose total space
     * equals the directory's own. For example, if the directory and its parent report 32 GB but
     * the grandparent reports 2 GB, the parent is kept.
     */
    private static Collection<File> getMountRoots(Context ctx) {
        Collection<File> roots = new LinkedList<>();
        for (File dir : getExternalFilesDirs(ctx)) {
            // Walk up while the readable parent still reports the same total space
            File mountRoot = dir;
            File parent;
            long size = mountRoot.getTotalSpace();
            while ((parent = mountRoot.getParentFile()) != null) {
                if (!parent.canRead()) {
                    break;
                }

                long parentSize = parent.getTotalSpace();
                if (parentSize != size) {
                    break;
                }

                mountRoot = parent;
            }

            roots.add(mountRoot);
        }

        return roots;
    }

    public static File createTempFileOrNull(String prefix, String suffix, File parent) {
        try {
            return createTempFile(prefix, suffix, parent);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null-tolerant getName: it returns an empty name for null, so callers such as getBaseName
     * need no check.
     */
    public static String fileName(File file) {
        if (file == null) {
            return "";
        }

        return file.getName();
    }

    /**
     * Differs from listStorageDirs only in adding the app-specific directories themselves rather
     * than their mount roots.
     */
    public static Collection<File> listAllStorageDirs(Context ctx) {
        Collection<File> dirs = new LinkedList<>();
        dirs.add(Environment.getExternalStorageDirectory());
        dirs.addAll(getAppFileDirs(ctx));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            dirs.addAll(getStorageRoots());
        }

        return dedupeByBlockSize(dirs);
    }

    /**
     * Mirror of listFilesMatching that keeps only directories. getStorageRoots calls it with no
     * filters, so every subdirectory passes.
     */
    public static List<File> listDirsMatching(File parent, final FileFilter... filters) {
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (!file.isDirectory()) {
                    return false;
                }
                for (FileFilter filter : filters) {
                    if (!filter.accept(file)) {
                        return false;
                    }
                }

                return true;
            }
        });

        if (files == null) {
            files = new File[0];
        }
        return Arrays.asList(files);
    }

    /**
     * Reports any failure of writeBitmap, including runtime errors, as false instead of throwing.
     */
    public static boolean tryWriteBitmap(Bitmap bp,
                                         Bitmap.CompressFormat format,
                                         int quality,
                                         File outputFile) {
        try {
            writeBitmap(bp, format, quality, outputFile);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On false the target is unchanged, because the rename is the only step that touches
     * outputFile and it comes last.
     */
    public static boolean tryWriteStream(InputStream is, File outputFile) {
        try {
            writeStream(is, outputFile);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
