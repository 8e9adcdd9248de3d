/*
 * Tests FileUtils on files under a "store" folder in the app's files directory. writeStream copies
 * a stream into a file, creating missing parent folders, and closes the input stream. openReader
 * reads the file back with a named charset, or returns null. deleteSafely removes a file or a
 * whole folder tree and returns true even for a path that never existed.
 */
package app.privacy.storage.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store");

    @Test
    public void writesReadsBackAndDeletesAFile() throws Exception {
        // No folders are made first: writeStream is expected to create reports/ itself.
        File file = new File(root, "reports/report-1.txt");
        AtomicBoolean closed = new AtomicBoolean();
        InputStream input = new ByteArrayInputStream("line one\nline two".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };

        FileUtils.writeStream(input, file);
        assertTrue(closed.get());
        try (BufferedReader reader = FileUtils.openReader(file, "UTF-8")) {
            assertEquals("line one", reader.readLine());
            assertEquals("line two", reader.readLine());
        }

        assertTrue(FileUtils.deleteSafely(file));
        assertFalse(file.exists());
    }

    @Test
    public void deletesAFolderWithAllItHolds() throws Exception {
        File nested = new File(root, "a/b/c.txt");
        FileUtils.writeStream(new ByteArrayInputStream(new byte[] {1}), nested);
        FileUtils.writeStream(new ByteArrayInputStream(new byte[] {2}), new File(root, "a/d.txt"));

        // The folder holds a nested folder and a file, and the whole tree goes in one call.
        assertTrue(FileUtils.deleteSafely(new File(root, "a")));
        assertFalse(new File(root, "a").exists());
        // A path that was never created still counts as deleted.
        assertTrue(FileUtils.deleteSafely(new File(root, "never-made")));
    }

    @Test
    public void aReaderOfAMissingFileOrUnknownCharsetIsNull() throws Exception {
        assertNull(FileUtils.openReader(new File(root, "missing.txt"), "UTF-8"));
        File file = new File(root, "present.txt");
        FileUtils.writeStream(new ByteArrayInputStream(new byte[] {'x'}), file);
        // The file exists, yet an unknown charset name gives null instead of an exception.
        assertNull(FileUtils.openReader(file, "no-such-charset"));
    }
}
