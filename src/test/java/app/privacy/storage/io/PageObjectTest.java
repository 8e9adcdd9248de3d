/*
 * Tests PageObject's file helpers under a "shelf" folder in the app's files directory. It covers
 * listing files or folders that pass every given filter, dropping the last extension from a name,
 * deleting a folder tree, and openReader giving null for a missing file.
 */
package app.privacy.storage.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageObjectTest {
    private final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shelf");

    /**
     * Creates the parent folders and an empty file at the path under root, and returns it.
     */
    private File touch(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void listsFilesAndFoldersThatPassEveryFilter() throws Exception {
        touch("a.epub");
        touch("b.txt");
        touch("c.epub");
        // sub.epub is a folder whose name passes the .epub filter, which shows that
        // listFilesMatching leaves folders out and listDirsMatching keeps them.
        touch("sub.epub/inner.txt");

        List<File> books = PageObject.listFilesMatching(root,
                f -> f.getName().endsWith(".epub"), f -> !f.getName().startsWith("c"));
        assertEquals(List.of("a.epub"), books.stream().map(File::getName).toList());
        List<File> dirs = PageObject.listDirsMatching(root, f -> f.getName().endsWith(".epub"));
        assertEquals(List.of("sub.epub"), dirs.stream().map(File::getName).toList());
        // A missing folder yields an empty list rather than null.
        assertTrue(PageObject.listFilesMatching(new File(root, "missing")).isEmpty());
    }

    @Test
    public void theBaseNameDropsOnlyTheLastExtension() {
        // Only the last dot counts, so "a.b.epub" becomes "a.b"; a name without a dot is returned
        // whole, and null gives "".
        assertEquals("a.b", PageObject.getBaseName(new File("/x/a.b.epub")));
        assertEquals("readme", PageObject.getBaseName(new File("/x/readme")));
        assertEquals("", PageObject.getBaseName(null));
    }

    @Test
    public void deletesAFolderTreeAndReadsNothingFromAMissingFile() throws Exception {
        File leaf = touch("tree/a/b/c.txt");
        touch("tree/d.txt");

        assertTrue(PageObject.deleteRecursively(new File(root, "tree")));
        assertFalse(leaf.exists());
        assertFalse(new File(root, "tree").exists());
        // The leaf was deleted with the tree, so there is nothing to read.
        assertNull(PageObject.openReader(leaf, "UTF-8"));
    }
}
