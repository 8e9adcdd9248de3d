package app.reader.core.domain.font;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.duokan.reader.DkApp;

import app.reader.util.FontNameReader;

/**
 * The fonts that the reader can set: the font files kept in the app's "fonts" folder, each named
 * by its name table (else its file name) and counted as Chinese when that name is.
 */
public class FontRegistry {
    /**
     * Made on the first call to getInstance and kept for the run of the app.
     */
    private static FontRegistry instance = null;

    /** A font the reader can set. */
    public abstract static class FontItem {
        public abstract String getKey();

        public abstract String getName();

        /** The font is for Chinese text (else for Latin). */
        public abstract boolean isChinese();
    }

    /** A font in a file. */
    public static class FontFile extends FontItem {
        private final File file;
        private final String name;

        FontFile(File file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public String getKey() {
            return file.getAbsolutePath();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isChinese() {
            // One Han character anywhere in the name makes the font count as Chinese, so a name
            // that mixes Latin and Han letters counts as Chinese too.
            for (int i = 0; i < name.length(); i++) {
                if (Character.UnicodeScript.of(name.codePointAt(i)) == Character.UnicodeScript.HAN) {
                    return true;
                }
            }
            return false;
        }

        /** The system's own font (none of the folder's is). */
        public boolean isDefault() {
            return false;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Synchronized so that two threads asking at once still share one registry.
     */
    public static synchronized FontRegistry getInstance() {
        if (instance == null) {
            instance = new FontRegistry();
        }
        return instance;
    }

    /** The folder that font files are added to. */
    public File getFolder() {
        // Made anew on each call; the folder need not exist yet.
        return new File(DkApp.get().getFilesDir(), "fonts");
    }

    /** The fonts in the folder now (TrueType and OpenType files). */
    public FontItem[] getFonts() {
        // The folder is read again on every call, so a font file added or removed shows up the
        // next time.
        List<FontItem> fonts = new ArrayList<>();
        File[] files = getFolder().listFiles();
        // listFiles gives null when the folder is missing or can't be read; the list is then
        // empty.
        if (files != null) {
            for (File file : files) {
                String lower = file.getName().toLowerCase(java.util.Locale.ROOT);
                // Folders and files of other kinds are passed over, whatever the case of their
                // extension.
                if (!file.isFile() || !(lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.endsWith(".ttc"))) {
                    continue;
                }
                String name = null;
                try {
                    name = new FontNameReader().readFontName(file.getAbsolutePath());
                } catch (RuntimeException unreadable) {
                    // The name table can't be read: the file's name stands for the font.
                }
                if (name == null || name.isEmpty()) {
                    // Every file kept here has an extension, so a dot is always found: "Kai.ttf"
                    // gives "Kai".
                    name = file.getName().substring(0, file.getName().lastIndexOf('.'));
                }
                fonts.add(new FontFile(file, name));
            }
        }
        return fonts.toArray(new FontItem[0]);
    }
}
