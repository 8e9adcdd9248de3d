/*
 * Mutable model for a translation dictionary, holding its details, its downloadable pack of files
 * and an enabled flag that starts false; file entries extend titled URL entries with a local path.
 */
package app.reading.translation;

import java.util.LinkedList;
import java.util.List;

public class Translation {
    public String label;
    public DictDetail detail;
    public DictPack catalog;
    public boolean enabled = false;

    public static class DictInfo {
        public String title;
        public String url;
    }

    public static class DictFile extends DictInfo {
        public String path;
    }

    public static class DictPack {
        public String url;
        public String name;
        public String fileName;
        public String version;
        public List<DictFile> files = new LinkedList<DictFile>();
    }
}
